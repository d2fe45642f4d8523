// Stand-in (stubs/, test and run class path only) for ML Kit's TextRecognition, whose recognizer is
// native code for Android only. It hands the image to Debian's tesseract (tesseract-ocr,
// tesseract-ocr-fra: `tesseract img.png - -l fra tsv`) and builds ML Kit's blocks (tesseract
// paragraphs), lines, elements (words, with their confidence) and symbols from the word boxes;
// each symbol box is a share of its word, closed vertically on the ink of the image.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File

object TextRecognition {

    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = Tesseract

    private object Tesseract : TextRecognizer {
        override fun process(image: InputImage): Task<Text> = try {
            Tasks.forResult(lire(droite(image)))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

        override fun close() {}
    }

    private fun droite(image: InputImage): Bitmap {
        val b = image.bitmapInternal
        if (image.rotationDegrees % 360 == 0) return b
        val m = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    }

    private class Mot(val cle: Triple<Int, Int, Int>, val texte: String, val boite: Rect, val conf: Float)

    private fun lire(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val p = ProcessBuilder("tesseract", png.absolutePath, "-", "-l", "fra", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                // One thread: OpenMP threads spin and crawl when the processors are shared.
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
                .start()
            val tsv = p.inputStream.bufferedReader().readLines()
            if (p.waitFor() != 0) throw IllegalStateException("tesseract a échoué (code ${p.exitValue()})")
            val mots = tsv.drop(1).map { it.split('\t') }
                .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
                .map { c ->
                    val (x, y, w, h) = (6..9).map { c[it].toInt() }
                    Mot(Triple(c[2].toInt(), c[3].toInt(), c[4].toInt()), c[11], Rect(x, y, x + w, y + h), c[10].toFloat() / 100f)
                }
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val blocs = mots.groupBy { it.cle.first to it.cle.second }.values.map { motsBloc ->
                val lignes = motsBloc.groupBy { it.cle }.values.map { motsLigne ->
                    val elements = motsLigne.map { m ->
                        Text.Element(m.texte, m.boite, symboles(m, pixels, bitmap.width, bitmap.height), 0f, m.conf)
                    }
                    Text.Line(motsLigne.joinToString(" ") { it.texte }, union(motsLigne.map { it.boite }), elements, 0f,
                        motsLigne.map { it.conf }.average().toFloat())
                }
                Text.TextBlock(lignes.joinToString("\n") { it.text }, union(lignes.mapNotNull { it.boundingBox }), lignes)
            }
            return Text(blocs.joinToString("\n") { it.text }, blocs)
        } finally {
            png.delete()
        }
    }

    private fun union(boites: List<Rect>) = Rect(boites.minOf { it.left }, boites.minOf { it.top }, boites.maxOf { it.right }, boites.maxOf { it.bottom })

    /** Une part égale de la largeur du mot par caractère, resserrée en hauteur sur son encre. */
    private fun symboles(m: Mot, pixels: IntArray, w: Int, h: Int): List<Text.Symbol> {
        val n = m.texte.codePointCount(0, m.texte.length)
        val b = m.boite
        var i = 0
        return m.texte.codePoints().toArray().map { cp ->
            val x0 = b.left + b.width() * i / n
            val x1 = (b.left + b.width() * (i + 1) / n).coerceAtLeast(x0 + 1)
            i++
            var haut = -1; var bas = -1
            for (y in b.top.coerceAtLeast(0) until b.bottom.coerceAtMost(h)) for (x in x0.coerceAtLeast(0) until x1.coerceAtMost(w)) {
                val p = pixels[y * w + x]
                if (((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000 < 128) {
                    if (haut < 0) haut = y
                    bas = y + 1
                }
            }
            val boite = if (haut < 0) Rect(x0, b.top, x1, b.bottom) else Rect(x0, haut, x1, bas)
            Text.Symbol(String(Character.toChars(cp)), boite, 0f, m.conf)
        }
    }
}
