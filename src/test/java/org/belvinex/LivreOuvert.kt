package org.belvinex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.io.File

/**
 * JPEG (in [dossier]) of an open book at folios [folio] and [folio]+1: each page has its running
 * title, its folio and the first [n] lines of justified text (as in BatchProcessorTest).
 */
internal fun livreOuvert(dossier: File, folio: Int, n: Int = 6): File {
    val bmp = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888)
    val p = Paint().apply { color = Color.BLACK; textSize = 34f; isAntiAlias = true; typeface = Typeface.SERIF }
    val lignes = listOf("Il était une fois un petit", "garçon qui vivait seul dans", "une grande maison au bord de",
        "la mer. Chaque matin, il allait", "regarder les bateaux partir", "vers les îles lointaines.").take(n)
    Canvas(bmp).apply {
        drawColor(Color.WHITE)
        for ((x0, titre, f) in listOf(Triple(90, "LA MER", folio), Triple(890, "LE PORT", folio + 1))) {
            drawText(titre, x0 + 220f, 110f, p)
            lignes.forEachIndexed { i, l ->
                val mots = l.split(' ')
                val blanc = if (i == lignes.size - 1) p.measureText(" ") else (620f - mots.sumOf { p.measureText(it).toDouble() }.toFloat()) / (mots.size - 1)
                var x = x0.toFloat()
                for (m in mots) { drawText(m, x, 230f + i * 60, p); x += p.measureText(m) + blanc }
            }
            drawText("$f", x0 + 310f - p.measureText("$f") / 2, 900f, p)
        }
    }
    return File(dossier, "livre$n.jpg").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
}
