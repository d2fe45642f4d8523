package org.belvinex.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer
import kotlin.math.max
import org.belvinex.FrenchFixer
import org.belvinex.Reglages

object BatchProcessor {
    private val tag: String
    private val recognizer: TextRecognizer

    // Tableau de pixels blancs (-1) de largeur × hauteur du bitmap.
    private fun creerTableauPixels(largeur: Int, bitmap: Bitmap): IntArray {
        val pixels = IntArray(largeur * bitmap.height)
        // -1 is 0xFFFFFFFF, opaque white in ARGB.
        for (p in pixels.indices) pixels[p] = -1
        return pixels
    }

    private fun texteDeLigne(it: LayoutLine): CharSequence = it.text

    private fun texteHorsTexte(it: GeometriePage.HorsTexte): CharSequence = FrenchFixer.fix(it.texte)

    fun etirerContraste(source: Bitmap, coupeCircuitPx: Long = 4_000_000L): Bitmap {
        val largeur = source.width
        val hauteur = source.height
        // Pictures above the pixel limit come back unchanged. The product is computed as Long so a
        // large width × height cannot overflow Int.
        if (largeur.toLong() * hauteur > coupeCircuitPx) return source
        return try {
            val pixels = IntArray(largeur * hauteur)
            source.getPixels(pixels, 0, largeur, 0, 0, largeur, hauteur)
            val histo = IntArray(256)
            for (c in pixels) {
                val l = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
                histo[l.coerceIn(0, 255)]++
            }
            // About 1% of pixels is clipped at each end, and at least one. For example, 1,000,000
            // pixels gives a cut-off of 10,000.
            val coupure = (pixels.size * 0.01f).toInt().coerceAtLeast(1)
            var minimum = 0; var cumul = 0
            while (minimum < 256) { cumul += histo[minimum]; if (cumul >= coupure) break; minimum++ }
            if (minimum >= 256) minimum = 0
            var maximum = 255; cumul = 0
            while (maximum >= 0) { cumul += histo[maximum]; if (cumul >= coupure) break; maximum-- }
            if (maximum < 0) maximum = 255
            val etendue = maximum - minimum
            // Below a spread of 10 the scale factor would exceed 25 and mostly amplify noise.
            if (etendue < 10) return source  // image quasi uniforme
            // For example, minimum 30 and maximum 230 give a factor of 1.275, so luminance 130
            // becomes 127.
            val facteur = 255f / etendue
            for (p in pixels.indices) {
                val c = pixels[p]
                val l = ((((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000).coerceIn(0, 255)
                val nl = (((l - minimum) * facteur).toInt()).coerceIn(0, 255)
                // Alpha is kept, and the new luminance is written to all three colour channels.
                pixels[p] = (c and -0x1000000) or (nl shl 16) or (nl shl 8) or nl
            }
            val resultat = Bitmap.createBitmap(pixels, largeur, hauteur, source.config ?: Bitmap.Config.ARGB_8888)
            // On success the source is recycled and a new bitmap is returned, so callers must use
            // only the return value. On every early return or exception the source comes back
            // unrecycled.
            source.recycle()
            resultat
        } catch (e: Exception) {
            Log.e(tag, "Étirement de contraste impossible, image inchangée conservée", e)
            source
        }
    }

    fun corrigerEclairement(
        source: Bitmap,
        rayonFraction: Float = 0.06f,
        blancCible: Float = 220f,
        coupeCircuitPx: Long = 4_000_000L
    ): Bitmap {
        val largeur = source.width
        val hauteur = source.height
        // Pictures above the pixel limit come back unchanged. The product is computed as Long so a
        // large width × height cannot overflow Int.
        if (largeur.toLong() * hauteur > coupeCircuitPx) return source
        return try {
            val pixels = IntArray(largeur * hauteur)
            source.getPixels(pixels, 0, largeur, 0, 0, largeur, hauteur)
            // For example, 3000×2000 gives a radius of 120 px and a 25×17 grid. Small pictures
            // keep a radius of at least 8.
            val rayon = (minOf(largeur, hauteur) * rayonFraction).toInt().coerceAtLeast(8)
            val nbBlocsX = ((largeur + rayon - 1) / rayon).coerceAtLeast(1)
            val nbBlocsY = ((hauteur + rayon - 1) / rayon).coerceAtLeast(1)
            val sommes = FloatArray(nbBlocsX * nbBlocsY)
            val comptes = IntArray(nbBlocsX * nbBlocsY)
            for (y in 0 until hauteur) {
                val by = (y / rayon).coerceAtMost(nbBlocsY - 1)
                for (x in 0 until largeur) {
                    val bx = (x / rayon).coerceAtMost(nbBlocsX - 1)
                    val c = pixels[y * largeur + x]
                    val l = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
                    sommes[by * nbBlocsX + bx] += l
                    comptes[by * nbBlocsX + bx]++
                }
            }
            // Carte des fonds : la luminance de fond estimée, par point de grille.
            val fonds = FloatArray(sommes.size) { i ->
                if (comptes[i] > 0) sommes[i] / comptes[i] else 255f
            }
            // Correction adaptative : chaque pixel est divisé par le fond LOCAL
            // (interpolation bilinéaire entre les 4 points de grille voisins),
            // puis remis à l'échelle du blanc cible.
            for (y in 0 until hauteur) {
                // The -0.5 puts each grid point at the centre of its block. The clamp holds edge
                // pixels at the nearest point instead of interpolating outward.
                val gy = (y / rayon.toFloat() - 0.5f).coerceIn(0f, (nbBlocsY - 1).toFloat())
                val by0 = gy.toInt(); val by1 = (by0 + 1).coerceAtMost(nbBlocsY - 1)
                val ty = gy - by0
                for (x in 0 until largeur) {
                    val gx = (x / rayon.toFloat() - 0.5f).coerceIn(0f, (nbBlocsX - 1).toFloat())
                    val bx0 = gx.toInt(); val bx1 = (bx0 + 1).coerceAtMost(nbBlocsX - 1)
                    val tx = gx - bx0
                    val fond = (fonds[by0 * nbBlocsX + bx0] * (1 - tx) * (1 - ty)
                            + fonds[by0 * nbBlocsX + bx1] * tx * (1 - ty)
                            + fonds[by1 * nbBlocsX + bx0] * (1 - tx) * ty
                            + fonds[by1 * nbBlocsX + bx1] * tx * ty) + 1f
                    val c = pixels[y * largeur + x]
                    val l = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
                    // A pixel as bright as its local background comes out near blancCible. Pixels
                    // brighter than it are clipped at 255.
                    val nl = (l / fond * blancCible).toInt().coerceIn(0, 255)
                    pixels[y * largeur + x] = (c and -0x1000000) or (nl shl 16) or (nl shl 8) or nl
                }
            }
            val resultat = Bitmap.createBitmap(pixels, largeur, hauteur, source.config ?: Bitmap.Config.ARGB_8888)
            // As in etirerContraste, the source is recycled only when a new bitmap replaces it.
            source.recycle()
            resultat
        } catch (e: Exception) {
            Log.e(tag, "Correction d'éclairement impossible, image inchangée conservée", e)
            source
        }
    }

/**
 * Lecture directe redressée : le double est préparé par BandesAvantOcr ; chaque côté
 * aplati est lu, puis présenté dans l'orientation officielle (BandesAvantOcr.presenter).
 * Retourne null (→ voie habituelle) si la préparation échoue ou si un côté n'est pas aplati.
 */
private fun lectureDirecteRedressee(
    context: Context,
    bitmap: Bitmap,
    debutTotal: Long
): DirectReadingResult? {
    Reglages.init(context)
    val res = try {
        BandesAvantOcr.preparer(bitmap)
    } catch (e: Exception) {
        Log.w(tag, "lecture directe : redressement impossible : ${e.message}")
        null
    }
    if (res == null) return null
    val g = res.gauche
    val d = res.droite
    if (g == null || d == null) {
        // Libère le côté aplati avant de revenir à la voie habituelle
        listOfNotNull(g, d).forEach {
            // vue may be the same object as bitmap, so it is recycled separately only when
            // distinct.
            if (it.vue !== it.bitmap) it.vue.recycle()
            it.bitmap.recycle()
        }
        JournalMesures.ligne(tag,
            "lecture_directe BANDES : un cote non aplati, voie habituelle (${res.detail})")
        return null
    }
    JournalMesures.ligne(tag, "lecture_directe BANDES : ${res.detail}")
    fun lire(t: BandesAvantOcr.Page, cote: String): Pair<String, Bitmap> = try {
        val visionOcr = InputImage.fromBitmap(pourOcr(t.bitmap), 0)
        val texteAplati = Tasks.await(recognizer.process(visionOcr))
        val blocs = GeometriePage.blocsDuLivre(texteAplati.textBlocks, "lecture directe ${cote} aplatie")
            .filter { it.boundingBox != null && it.lines.isNotEmpty() }
        val rt = traiterDemiPageProduction(
            context, t.bitmap, cote,
            blocs, 0,
            t.bitmap.width, "lecture_directe", 0, construireVerify = false
        )
        rt.bitmapVerify?.recycle()
        Pair(rt.bodyText, BandesAvantOcr.presenter(t))
    } finally {
        if (t.vue !== t.bitmap) t.vue.recycle()
        t.bitmap.recycle()
    }
    val (bodyGauche, gaParc) = lire(g, "GAUCHE")
    val (bodyDroite, dtParc) = lire(d, "DROITE")
    // The two sides sit side by side with a 24 px white gap, at the height of the taller one.
    val parc = Bitmap.createBitmap(gaParc.width + 24 + dtParc.width,
        max(gaParc.height, dtParc.height), Bitmap.Config.ARGB_8888)
    val cv = Canvas(parc)
    cv.drawColor(Color.WHITE)
    cv.drawBitmap(gaParc, 0f, 0f, null)
    cv.drawBitmap(dtParc, (gaParc.width + 24).toFloat(), 0f, null)
    // Both presented sides are copied into parc and freed. parc itself goes to the caller through
    // the result.
    gaParc.recycle(); dtParc.recycle()
    JournalMesures.ligne(tag, "lecture_directe REDRESSEE TEMPS total=${System.currentTimeMillis() - debutTotal}ms")
    return DirectReadingResult(bodyGauche, bodyDroite, parc, null, null)
}

}
