package org.belvinex.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import com.google.mlkit.vision.text.Text
import java.io.File
import org.belvinex.db.AppDatabase
import org.belvinex.db.BookEntity
import org.belvinex.storage.ImageCompressionManager

object BatchProcessor {

    private val tag = BatchProcessor::class.java.simpleName

    suspend fun detectPageFormatMetadata(
        context: android.content.Context,
        bookId: Int,
        bookEntity: BookEntity,
        captureCount: Int,
        lastOcrResults: Map<String, OcrResult>
    ): PageFormatMetadata? {
        // Guard: minimum captures required before triggering detection
        if (captureCount < 3) {
            Log.d(tag, "detectPageFormatMetadata: $captureCount captures insuffisantes (min=3)")
            return null
        }

        // Any exception, including a database failure, is logged and yields null instead of
        // propagating.
        return try {
            // Fetch pages for this book, sorted
            val database = AppDatabase.getDatabase(context)
            val voies = database.pageDao().getPagesByBook(bookId)
                .sortedWith(compareBy(::cleTriPrincipale, ::cleTriSecondaire))
            if (voies.isEmpty()) {
                Log.w(tag, "detectPageFormatMetadata: aucune page trouvée pour le livre $bookId")
                return null
            }

            // ── Height tracking (informational) ──────────────────────────────────────
            // The average line height of the left page is read but not used further.

            // ── Page numbering pattern ────────────────────────────────────────────────
            // Check if confirmed page numbers respect even=gauche / odd=droite
            var numbersMatchPattern = true
            for (v in voies) {
                if (v.side == "GAUCHE") {
                    val ocr = lastOcrResults[v.side]
                    if (ocr != null && ocr.avgLineHeightPx > 0) ocr.avgLineHeightPx
                }
                val pageNum = v.confirmedPageNum
                if (pageNum != null) {
                    // Expected layout: even numbers on GAUCHE, odd numbers on DROITE. A single
                    // mismatch sets the pattern to false for the whole book. Pages without a
                    // confirmed number are ignored.
                    if (v.side == "GAUCHE" && pageNum % 2 == 1) numbersMatchPattern = false
                    if (v.side == "DROITE" && pageNum % 2 == 0) numbersMatchPattern = false
                }
            }

            // ── Determine detection_count ────────────────────────────────────────────
            val sortedCaptures = database.captureDao()
                .getCapturesByBook(bookId)
                .sortedBy { it.timestamp }
            val count = sortedCaptures.size

            // Only emit metadata if enough captures have been analyzed
            if (count < 3) return null

            Log.i(tag, "detectPageFormatMetadata: métadonnées détectées pour livre $bookId " +
                    "($count captures, pattern=$numbersMatchPattern)")

            PageFormatMetadata(
                numbersMatchPattern = numbersMatchPattern,
                detectionCount = count.coerceAtMost(5),  // Capped at 5
                lastUpdateTimestamp = System.currentTimeMillis()
            )
        } catch (e: Exception) {
            Log.e(tag, "Erreur dans detectPageFormatMetadata", e)
            null
        }
    }

    // ── Cadrage texte ─────────────────────────────────────────────────────────

    /**
     * Calcule un rect de cadrage englobant toutes les boîtes + 8 % de marge,
     * borné aux dimensions du bitmap.
     * Retourne null si aucune boîte ou si le rect résultant est invalide.
     */
    private fun cadrageBoites(bitmap: Bitmap, boites: List<Rect>): Rect? {
        if (boites.isEmpty()) return null
        val left   = boites.minOf { it.left }
        val top    = boites.minOf { it.top }
        val right  = boites.maxOf { it.right }
        val bottom = boites.maxOf { it.bottom }
        // The margin is 8 % of the box span on each side. Boxes covering x 100..600 give mx = 40,
        // so the crop spans 60..640 before clamping.
        val mx = ((right - left) * 0.08f).toInt()
        val my = ((bottom - top) * 0.08f).toInt()
        val l = (left   - mx).coerceIn(0, bitmap.width)
        val r = (right  + mx).coerceIn(0, bitmap.width)
        val t = (top    - my).coerceIn(0, bitmap.height)
        val b = (bottom + my).coerceIn(0, bitmap.height)
        // Clamping can collapse the rect when every box lies outside the bitmap, and then null is
        // returned.
        return if (r > l && b > t) Rect(l, t, r, b) else null
    }

    // ── Corrections image ─────────────────────────────────────────────────────

    /**
     * Convertit en niveaux de gris avec contraste et luminosité via ColorMatrix.
     *
     * @param src        Bitmap source (non modifié)
     * @param contrast   Facteur de contraste : 1.0 = neutre, 1.3 = +30 %, etc.
     * @param brightness Décalage de luminosité ajouté à chaque canal, 0 = neutre.
     * @return Nouveau Bitmap corrigé (configuration de la source, ARGB_8888 à défaut)
     */
    private fun sharpenAndContrast(
        src: Bitmap,
        contrast: Float,
        brightness: Float
    ): Bitmap {
        // A source whose config is null falls back to ARGB_8888.
        val out = Bitmap.createBitmap(src.width, src.height, src.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint().apply {
            val t = brightness
            val c = contrast
            // ColorMatrix 5×4 : R' = G' = B' = c * (0.33 R + 0.59 G + 0.11 B) + t, A' = A
            val m = floatArrayOf(
                c * 0.33f, c * 0.59f, c * 0.11f, 0f, t,
                c * 0.33f, c * 0.59f, c * 0.11f, 0f, t,
                c * 0.33f, c * 0.59f, c * 0.11f, 0f, t,
                0f,         0f,         0f,         1f, 0f
            )
            colorFilter = ColorMatrixColorFilter(ColorMatrix(m))
        }
        canvas.drawBitmap(src, 0f, 0f, paint)
        return out
    }

    /**
     * Sauvegarde le texte et l'image verify du mapping dans external files dir.
     */
    private fun saveMappingOutput(
        context: android.content.Context,
        captureId: Int,
        side: String,
        mapping: MappingLayers
    ) {
        try {
            val dir = context.getExternalFilesDir(null)!!

            // 1. Sauvegarder le texte direct en .txt
            val txtFile = File(dir, "MAPPING_${captureId}_${side}_text.txt")
            txtFile.writeText(mapping.texteDirect)
            Log.i(tag, "Texte mapping sauvegardé: ${txtFile.path}")

            val verifyFile = File(dir, "MAPPING_${captureId}_${side}_verify.png")
            java.io.FileOutputStream(verifyFile).use { out ->
                mapping.bitmapVerify.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            Log.i(tag, "Image verify sauvegardée: ${verifyFile.path}")

            // Libérer la mémoire du bitmap verify après sauvegarde
            mapping.recycle()
        } catch (e: Exception) {
            Log.e(tag, "Erreur sauvegarde mapping: ${e.message}")
        }
    }
    /**
     * Sauvegarde l'image de page traitée (contraste + downscale) dans external files dir.
     * Retourne le chemin du fichier sauvegardé.
     */
    private fun saveProcessedPageImage(
        context: android.content.Context,
        bitmap: Bitmap,
        captureId: Int,
        side: String
    ): String {
        val corrected = sharpenAndContrast(bitmap, 2.0f, -20f)

        // Downscale (max 1600 px côté long)
        val targetDim = 1600
        // The scale is capped at 1, so images are only ever shrunk. A 4000×3000 page gives 0.4 and
        // comes out at 1600×1200.
        val scale = (targetDim / maxOf(corrected.width, corrected.height).toFloat()).coerceAtMost(1f)
        val scaled = if (scale < 1f) {
            val w = (corrected.width * scale).toInt().coerceAtLeast(1)
            val h = (corrected.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(corrected, w, h, true)
        } else corrected

        val file = File(
            context.getExternalFilesDir(null),
            "PAGE_${captureId}_${side}.jpg"
        )
        // En PROD via ImageCompressionManager, sinon JPEG direct qualité 80
        val saved = if (ImageCompressionManager.activeMode == ImageCompressionManager.StorageMode.PROD) {
            ImageCompressionManager.processAndSaveImage(scaled, file, true)
        } else {
            // Exceptions from opening or writing the file propagate to the caller, since this
            // branch has no try.
            java.io.FileOutputStream(file).use { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
            true
        }
        if (!saved) {
            Log.w(tag, "Avertissement : échec de sauvegarde image PAGE_${captureId}_${side}")
        }

        // Only intermediate bitmaps are recycled. The caller's bitmap is never recycled here.
        if (scaled !== bitmap) scaled.recycle()
        if (corrected !== bitmap && corrected !== scaled) corrected.recycle()

        // The path is returned even when the save reported failure.
        return file.absolutePath
    }

    /**
     * Sauvegarde la page reconstituée (réduite à 1600 px côté long au plus).
     * Retourne le chemin du fichier.
     */
    private fun saveReconstructedPageImage(
        context: android.content.Context,
        bitmap: Bitmap,
        captureId: Int,
        side: String
    ): String {
        // Downscale (max 1600 px côté long)
        val targetDim = 1600
        val scale = (targetDim / maxOf(bitmap.width, bitmap.height).toFloat()).coerceAtMost(1f)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else bitmap

        val file = File(context.getExternalFilesDir(null), "RECONSTITUEE_${captureId}_${side}.jpg")
        try {
            java.io.FileOutputStream(file).use { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
        } catch (e: Exception) {
            Log.w(tag, "Échec sauvegarde page reconstituée $side : ${e.message}")
        }
        if (scaled !== bitmap) scaled.recycle()
        // The path is returned even if the write failed. The file may be missing or partial.
        return file.absolutePath
    }

    /**
     * Redresse une ligne sur un canevas en respectant l'inclinaison locale du texte.
     *
     * Chaque colonne est décalée verticalement selon le centre interpolé des symboles
     * voisins ; la hauteur est mise à l'échelle par le coefficient pris au centre de la
     * ligne. Les pixels quasi blancs ne sont pas copiés.
     */
    private fun redresserLigneSurCanevas(
        source: Bitmap,
        ligne: Text.Line,
        decalageX: Int,
        largeurCanevas: Int,
        hauteurCanevas: Int,
        sortie: IntArray,
        coefficientEtirementY: (Int) -> Float = ::coefficientParDefaut
    ) {
        val bboxLigne = ligne.boundingBox ?: return
        val elemsLigne = ArrayList<Text.Symbol>()
        for (e in ligne.elements) elemsLigne.addAll(e.symbols)
        val boites = ArrayList<Rect>()
        for (s in elemsLigne) s.boundingBox?.let { boites.add(it) }

        val boitesTriees = boites.sortedBy { it.centerX() }
        if (boitesTriees.isEmpty()) return

        val ysMilieux = boitesTriees.map { it.centerY() }.sorted()
        // The upper median of the symbol centre Ys is the line's reference height. A few raised or
        // lowered symbols do not move it the way an average would.
        val milieuLigne = ysMilieux[boitesTriees.size / 2]
        val debutLigneX = bboxLigne.left.coerceIn(0, source.width - 1)
        // The lower bound of debutLigneX + 1 keeps the width at one pixel or more, even for a box
        // lying fully past the right edge. The same holds for the height two lines below.
        val finLigneX = bboxLigne.right.coerceIn(debutLigneX + 1, source.width)
        val debutLigneY = bboxLigne.top.coerceIn(0, source.height - 1)
        val finLigneY = bboxLigne.bottom.coerceIn(debutLigneY + 1, source.height)

        val largeurLigne = finLigneX - debutLigneX
        val hauteurLigne = finLigneY - debutLigneY
        if (largeurLigne <= 0 || hauteurLigne <= 0) return

        val pixelsLigne = IntArray(largeurLigne * hauteurLigne)
        source.getPixels(pixelsLigne, 0, largeurLigne, debutLigneX, debutLigneY, largeurLigne, hauteurLigne)

        // The coefficient is floored at 0.1 so the division below never hits zero and the output
        // is at most ten times the source line height. Example: a 40 px line with coefficient 0.8
        // gives 50 output rows.
        val indexCourbure = coefficientEtirementY(bboxLigne.centerY()).coerceAtLeast(0.1f)
        val hauteurReconstituee = Math.round(hauteurLigne.toFloat() / indexCourbure).coerceAtLeast(1)
        val yCentreSource = hauteurLigne / 2f
        val yCentreSortie = hauteurReconstituee / 2f

        var indexSymbole = 0
        for (x in 0 until largeurLigne) {
            val xSource = debutLigneX + x
            // Columns are walked left to right and boxes are sorted by centerX, so this index only
            // moves forward. The whole line costs about width plus symbol count.
            while (indexSymbole < boitesTriees.size - 1 && boitesTriees[indexSymbole + 1].centerX() <= xSource) {
                indexSymbole++
            }

            val courant = boitesTriees[indexSymbole]
            val suivant = boitesTriees[Math.min(indexSymbole + 1, boitesTriees.size - 1)]

            // Two symbols sharing a centerX would make the ratio divide by zero, so the current
            // symbol's Y is used as is.
            val yMilieuSymbole = if (suivant.centerX() == courant.centerX()) {
                courant.centerY().toFloat()
            } else {
                val ratio = (xSource - courant.centerX()).toFloat() /
                    (suivant.centerX() - courant.centerX()).toFloat()
                // Clamping holds the Y flat at the end symbol's centre for columns before the
                // first symbol or after the last one.
                val ratioBorne = ratio.coerceIn(0f, 1f)
                courant.centerY() + ratioBorne * (suivant.centerY() - courant.centerY())
            }

            // The shift is measured from the median, so a column whose local centre sits on the
            // median is copied without vertical movement.
            val decalageY = Math.round(yMilieuSymbole - milieuLigne)
            val xCanevas = xSource - decalageX
            if (xCanevas < 0 || xCanevas >= largeurCanevas) continue

            for (yReconstitue in 0 until hauteurReconstituee) {
                // Output rows are mapped back to source rows around the line centre. With
                // coefficient 0.8 the rows spread out, and with coefficient 1 they copy one to
                // one.
                val ySource = Math.round(yCentreSource + (yReconstitue - yCentreSortie) * indexCourbure)
                    .coerceIn(0, hauteurLigne - 1)
                val yCanevas = Math.round(debutLigneY + yCentreSource + yReconstitue - yCentreSortie - decalageY)
                if (yCanevas < 0 || yCanevas >= hauteurCanevas) continue

                val pixel = pixelsLigne[ySource * largeurLigne + x]
                // Near-white pixels are skipped so that background does not overwrite what other
                // lines already drew on the shared canvas.
                if (!estQuasiBlanc(pixel)) {
                    sortie[yCanevas * largeurCanevas + xCanevas] = pixel
                }
            }
        }
    }

}
