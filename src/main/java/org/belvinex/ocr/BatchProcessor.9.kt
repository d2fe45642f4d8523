package org.belvinex.ocr

import android.content.Context
import android.graphics.Rect
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object BatchProcessor {
    private val tag = "BatchProcessor"
    private val recognizer: TextRecognizer =
        TextRecognition.getClient(TextRecognizerOptions.Builder().build())

    // OCR of a flattened half page; the page bitmaps are recycled once done.
    fun traiterDemiPageAplatie(
        context: Context,
        page: BandesAvantOcr.Page,
        cote: String,
        captureId: Int,
    ): DemiPageResult {
        // The finally block recycles the page bitmaps even when recognition or post-processing
        // throws, so the caller must not reuse them after this call.
        try {
            val t0 = System.currentTimeMillis()
            // Tasks.await blocks until ML Kit finishes, so this must run off the main thread.
            // Rotation 0 means the bitmap is already upright.
            val text = Tasks.await(recognizer.process(InputImage.fromBitmap(pourOcr(page.bitmap), 0)))
            JournalMesures.ligne(
                tag,
                "capture " + captureId + " " + cote + " MLKIT page aplatie : " + page.bitmap.width +
                        "x" + page.bitmap.height + " px - " +
                        (System.currentTimeMillis() - t0) + " ms"
            )
            val blocs = GeometriePage.blocsDuLivre(text.textBlocks, "capture $captureId $cote aplatie")
                .filter { it.boundingBox != null && it.lines.isNotEmpty() }
            val result = traiterDemiPageProduction(
                context, page.bitmap, cote, blocs,
                0, page.bitmap.width, "capture $captureId", captureId,
                page = page,
            )
            // Folio boxes are shifted back into the coordinates of the full capture.
            val folios = result.folioCandidats.map { candidat ->
                FolioCandidat(candidat.valeur, Rect(candidat.boite).apply { offset(page.x0, 0) })
            }
            // Rejected folios are dropped here.
            return result.copy(folioCandidats = folios, foliosRejetes = emptyList())
        } finally {
            // The view can be the same object as the bitmap; the identity check keeps it from
            // being recycled through both references.
            if (page.vue !== page.bitmap) {
                page.vue.recycle()
            }
            page.bitmap.recycle()
        }
    }

    private fun resultatPresente(
        page: BandesAvantOcr.Page,
        lignes: List<Text.Line>,
    ): AplatissementPage.Resultat {
        val t0 = System.currentTimeMillis()
        val presentation = BandesAvantOcr.presenterAvecRepere(page)
        // The view is released once the presentation is built from it, unless it is the page
        // bitmap itself.
        if (page.vue !== page.bitmap) {
            page.vue.recycle()
        }
        val width = presentation.bitmap.width
        val height = presentation.bitmap.height
        val motsParLigne = HashMap<String, List<AplatissementPage.MotImage>>()
        for (line in lignes) {
            // Lines with the same key overwrite earlier entries in the map.
            motsParLigne[MesureCasse.cle(line)] = line.elements.mapNotNull { element ->
                // Four corner points when available, else the corners of the bounding box.
                val coins = element.cornerPoints?.takeIf { it.size == 4 }
                    ?.map { Pair(it.x.toDouble(), it.y.toDouble()) }
                    ?: element.boundingBox?.let { b ->
                        listOf(
                            Pair(b.left.toDouble(), b.top.toDouble()),
                            Pair(b.right.toDouble(), b.top.toDouble()),
                            Pair(b.right.toDouble(), b.bottom.toDouble()),
                            Pair(b.left.toDouble(), b.bottom.toDouble()),
                        )
                    }
                    ?: return@mapNotNull null
                // The presented x depends on both source coordinates, while y depends only on y.
                val xs = coins.map { (x, y) -> presentation.x(page, x, y) }
                val ys = coins.map { (_, y) -> presentation.y(y) }
                AplatissementPage.MotImage(
                    element.text,
                    xs.min().toInt().coerceIn(0, width),
                    ys.min().toInt().coerceIn(0, height),
                    xs.max().toInt().coerceIn(0, width),
                    ys.max().toInt().coerceIn(0, height),
                )
            }
        }
        // A failed scale correction is not fatal: the uncorrected bitmap and words are kept.
        val resultat = try {
            EchelleTexte.corriger(presentation.bitmap, motsParLigne)
        } catch (e: Exception) {
            Log.w(tag, "echelle : " + e.message)
            null
        }
        var bitmap = presentation.bitmap
        if (resultat != null) {
            // The presentation bitmap is recycled only when the correction supplies a replacement.
            bitmap.recycle()
            bitmap = resultat.bitmap
        }
        val mots = resultat?.mots ?: motsParLigne
        val ecart = String.format("%.2f", page.ecartMedian)
        val duree = System.currentTimeMillis() - t0
        val detail = resultat?.detail ?: "echelle inchangee"
        return AplatissementPage.Resultat(
            bitmap,
            page.rails,
            "bandes : " + page.rails + " rails, ecart " + ecart + " px, aplatie " + page.ms +
                    " ms, presentee " + width + "x" + height + " en " + duree + " ms ; " + detail,
            mots,
        )
    }
}
