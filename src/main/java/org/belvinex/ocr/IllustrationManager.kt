package org.belvinex.ocr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import org.belvinex.db.PageEntity

/**
 * Gère la détection et le découpage des illustrations
 */
object IllustrationManager {

    private const val TAG = "testOCRIllustrationMgr"

    /**
     * Détecte les illustrations candidates dans une liste de pages.
     *
     * Critère 1 (heuristique) : page quasi-vide (bodyText + headerText < 30 chars)
     *                           ET confidence OCR faible (< 0.4)
     *
     * Critère 2 (ML Kit Object Detection) : détection d'objets d'illustration sur une miniature
     *
     * Critère 3 (analyse contenu) : plus de 40% de pixels non-blancs dans l'image
     */
    suspend fun detectIllustrationCandidates(
        pages: List<PageEntity>
    ): List<PageEntity> {
        Log.i(TAG, "🔍 detectIllustrationCandidates() appelée avec ${pages.size} pages")
        Log.i(TAG, "=== DÉTECTION ILLUSTRATIONS (${pages.size} pages) - ANALYSE MULTI-CRITÈRES ===")
        val candidates = mutableListOf<PageEntity>()

        for (page in pages) {
            Log.i(TAG, ">>> Analyse page ${page.confirmedPageNum} ${page.side}")

            // Duplicates and pages without an image are skipped before any analysis, so they are
            // never candidates.
            if (page.isDuplicate || page.pageImagePath == null) {
                Log.i(TAG, "  ⊘ Page ${page.confirmedPageNum} ${page.side}: doublon ou pas d'image")
                continue
            }

            // === CRITÈRE 1: Heuristique OCR textuelle ===
            val totalTextLength = page.bodyText.length + page.headerText.length
            val isQuasiEmpty = totalTextLength < 30
            val lowConfidence = page.confidence < 0.4f
            // Both conditions are required: little text alone, or low confidence alone, does not
            // match.
            val criteria1 = isQuasiEmpty && lowConfidence

            if (criteria1) {
                Log.i(TAG, "  ✓ CRITÈRE 1 (heuristique): MATCH (quasi-vide, conf=${String.format("%.2f", page.confidence)}, texte=$totalTextLength)")
            } else {
                Log.i(TAG, "  ✗ CRITÈRE 1 (heuristique): non matché (conf=${String.format("%.2f", page.confidence)}, texte=$totalTextLength)")
            }

            // === CRITÈRE 2: ML Kit Object Detection ===
            val criteria2 = try {
                val bitmap = loadThumbnail(page.pageImagePath, thumbnailSize = 600)
                if (bitmap != null) {
                    val result = ObjectDetectionManager.detectIllustrationObjects(bitmap)
                    if (result) {
                        Log.i(TAG, "  ✓ CRITÈRE 2 (ML Kit Object Detection): MATCH")
                    } else {
                        Log.i(TAG, "  ✗ CRITÈRE 2 (ML Kit Object Detection): non matché")
                    }
                    // The result is captured before recycle. The bitmap must not be used after
                    // this line.
                    bitmap.recycle()
                    result
                } else {
                    Log.i(TAG, "  ⊘ CRITÈRE 2 (ML Kit Object Detection): image non chargeable")
                    false
                }
            } catch (e: Exception) {
                Log.w(TAG, "  ⚠️ Erreur CRITÈRE 2 (ObjectDetection)", e)
                false
            }

            // === CRITÈRE 3: Analyse du contenu de l'image ===
            // Proportion de pixels non-blancs dans une miniature
            val criteria3 = try {
                val bitmap = loadThumbnail(page.pageImagePath, thumbnailSize = 600)
                if (bitmap != null) {
                    val result = analyzeImageContent(page.pageImagePath)
                    if (result) {
                        Log.i(TAG, "  ✓ CRITÈRE 3 (analyse contenu): MATCH")
                    } else {
                        Log.i(TAG, "  ✗ CRITÈRE 3 (analyse contenu): non matché")
                    }
                    bitmap.recycle()
                    result
                } else {
                    Log.i(TAG, "  ⊘ CRITÈRE 3 (analyse contenu): image non chargeable")
                    false
                }
            } catch (e: Exception) {
                Log.w(TAG, "  ⚠️ Erreur CRITÈRE 3 (HoleAnalysis)", e)
                false
            }

            // Page candidate si : critère1 OR critère2 OR critère3
            if (criteria1 || criteria2 || criteria3) {
                Log.i(TAG, "✓ Page ${page.confirmedPageNum} ${page.side}: ILLUSTRATION PROBABLE (C1=$criteria1, C2=$criteria2, C3=$criteria3)")
                candidates.add(page)
            } else {
                Log.i(TAG, "✗ Page ${page.confirmedPageNum} ${page.side}: rejetée")
            }
        }

        Log.i(TAG, "=== RÉSULTAT: ${candidates.size} illustration(s) détectée(s) ===")

        // SI AUCUNE DÉTECTÉE: Suggérer dialog manuel
        if (candidates.isEmpty()) {
            Log.i(TAG, "→ Affichage du dialog manuel pour ajouter illustrations manuellement")
        }

        // Returns an empty list when no page matches or when the input is empty.
        return candidates
    }

    /**
     * Analyse le contenu de l'image pour détecter des objets non-textuels (illustrations/photos).
     * Fait détection basée sur la proportion de pixels non-blancs (contenu visible).
     */
    private fun analyzeImageContent(imagePath: String?): Boolean {
        if (imagePath == null) return false

        val imageFile = File(imagePath)
        if (!imageFile.exists()) return false

        return try {
            // Charger une miniature pour l'analyse rapide
            val bitmap = loadThumbnail(imagePath, thumbnailSize = 300) ?: return false

            val totalPixels = bitmap.width * bitmap.height
            val pixels = IntArray(totalPixels)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

            // Détecter les pixels "non-blancs" (contenu visible)
            var visibleContentPixels = 0

            for (pixel in pixels) {
                // Pixels are packed ARGB, so these shifts extract red, green and blue. Alpha is
                // ignored.
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF

                // Pixel "visible" si au moins un canal <= 220 (pas très clair)
                if (r <= 220 || g <= 220 || b <= 220) {
                    visibleContentPixels++
                }
            }

            val contentRatio = visibleContentPixels.toFloat() / totalPixels
            Log.i(TAG, "    → Analyse contenu: ${String.format("%.1f", contentRatio * 100)}% contenu non-blanc")

            // Si plus de 40% de la page contient du contenu visible → probablement illustration/photo
            val isIllustration = contentRatio > 0.40f

            // The result was computed before recycling, so releasing the pixels here does not
            // affect the return value.
            bitmap.recycle()
            isIllustration
        } catch (e: Exception) {
            Log.w(TAG, "Erreur analyse contenu image", e)
            false
        }
    }

    /**
     * Calcule si une image a du "contenu" visible.
     * Retourne true si l'image contient plus que du blanc/très clair.
     */
    fun isImageContentDetected(imagePath: String?): Boolean {
        if (imagePath == null) return false

        val imageFile = File(imagePath)
        if (!imageFile.exists()) return false

        return try {
            // Charger petit bitmap pour analyse rapide
            val bitmap = loadThumbnail(imagePath, thumbnailSize = 100) ?: return false

            val totalPixels = bitmap.width * bitmap.height
            val pixels = IntArray(totalPixels)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

            // Détecter les pixels "non-blancs" (au moins un canal <= 220)
            var contentPixels = 0
            for (pixel in pixels) {
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF

                // Si pixel n'est pas blanc/clair, c'est du contenu
                if (r <= 220 || g <= 220 || b <= 220) {
                    contentPixels++
                }
            }

            // Si plus de 25% de pixels non-blancs → illustration probable
            val contentRatio = contentPixels.toFloat() / totalPixels
            // This check uses a lower threshold (25%) and a smaller thumbnail (100 px) than
            // analyzeImageContent (40%, 300 px), so it matches more pages.
            val hasContent = contentRatio > 0.25f

            if (hasContent) {
                Log.i(TAG, "Image content détecté: ${String.format("%.1f", contentRatio * 100)}% contenu non-blanc")
            }

            bitmap.recycle()
            hasContent
        } catch (e: Exception) {
            Log.w(TAG, "Erreur analyse image", e)
            false
        }
    }

    /**
     * Charge une miniature de l'image pour l'aperçu.
     * Optimise la mémoire en réduisant la taille au lieu de charger l'image entière.
     */
    fun loadThumbnail(imagePath: String?, thumbnailSize: Int = 200): Bitmap? {
        if (imagePath == null) return null

        val imageFile = File(imagePath)
        if (!imageFile.exists()) return null

        return try {
            // Charger juste les dimensions d'abord
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, this call only fills outWidth/outHeight and returns no
            // bitmap. The same options object is reused for the real decode below.
            BitmapFactory.decodeFile(imagePath, options)

            // Calculer inSampleSize pour une largeur d'environ thumbnailSize
            val ratio = options.outWidth / thumbnailSize
            val sampleSize = ratio.coerceAtLeast(1)

            // Charger l'image réduite
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize

            BitmapFactory.decodeFile(imagePath, options)
        } catch (e: Exception) {
            Log.e(TAG, "Erreur chargement miniature", e)
            null
        }
    }

    /**
     * Sauvegarde le bitmap découpé dans un fichier.
     * Utilise WEBP à qualité 65 pour minimiser l'espace disque tout en préservant l'illustration.
     */
    fun saveCroppedIllustration(
        originalImagePath: String,
        croppedBitmap: Bitmap,
        quality: Int = 65
    ): String? {
        return try {
            // The extension, whatever it is or its case, gives way to "_ILLUSTRATION.webp", so the
            // original is never overwritten: "p12.jpg" becomes "p12_ILLUSTRATION.webp".
            val illustrationPath = File(originalImagePath).let { File(it.parent, it.nameWithoutExtension + "_ILLUSTRATION.webp") }.path

            val outputFile = File(illustrationPath)
            // use closes the stream even if compress throws. Any failure makes the method return
            // null.
            FileOutputStream(outputFile).use { out ->
                croppedBitmap.compress(
                    Bitmap.CompressFormat.WEBP_LOSSY,
                    quality,
                    out
                )
                out.flush()
            }

            Log.i(TAG, "Illustration découpée sauvegardée: ${outputFile.name} (${outputFile.length() / 1024}KB)")
            illustrationPath
        } catch (e: Exception) {
            Log.e(TAG, "Erreur sauvegarde illustration découpée", e)
            null
        }
    }

    /**
     * Met à jour une PageEntity avec les chemins d'illustration.
     */
    fun updatePageWithIllustration(
        page: PageEntity,
        illustrationPath: String,
        croppedBitmap: Bitmap
    ): PageEntity {
        // Only the file name goes into the link, not the full path.
        val illustrationMarkdown = "🖼️ [Illustration](${File(illustrationPath).name})"
        // A blank body is replaced by the link. Otherwise the link is appended after a blank line.
        val newBodyText = if (page.bodyText.isNotBlank()) {
            "${page.bodyText}\n\n$illustrationMarkdown"
        } else {
            illustrationMarkdown
        }

        // Returns a new entity. The page passed in is left unchanged.
        return page.copy(
            bodyText = newBodyText,
            isIllustration = true,
            illustrationPath = illustrationPath
        )
    }

    /**
     * Génère un rapport texte sur les illustrations détectées/découpées.
     */
    fun generateIllustrationReport(
        originalPages: List<PageEntity>,
        croppedPages: List<PageEntity>
    ): String {
        val detected = originalPages.size
        val cropped = croppedPages.count { it.illustrationPath != null }
        // detected counts every original page, while cropped counts only pages that have an
        // illustrationPath.
        val ignored = detected - cropped

        val report = buildString {
            append("Rapport illustrations:\n")
            append("• Détectées: $detected\n")
            append("• Découpées: $cropped\n")
            if (ignored > 0) {
                append("• Ignorées: $ignored\n")
            }

            // Liste détaillée
            croppedPages
                .filter { it.illustrationPath != null }
                .forEach { page ->
                    val size = try {
                        // Integer division: files under 1024 bytes are reported as 0KB.
                        File(page.illustrationPath!!).length() / 1024
                    } catch (e: Exception) {
                        0L
                    }
                    append("  - Page ${page.confirmedPageNum} ${page.side}: ${size}KB\n")
                }
        }

        return report
    }

    /**
     * Nettoie les illustrations orphelines (fichiers qui n'ont plus de page associée).
     */
    fun cleanupOrphanedIllustrations(
        illustrationPaths: List<String>,
        validPageIds: Set<Int>
    ): Int {
        var deletedCount = 0

        illustrationPaths.forEach { path ->
            try {
                val file = File(path)
                if (file.exists() && file.canWrite()) {
                    // Only files that are actually deleted are counted. An exception on one path
                    // is logged, and the loop continues with the next path.
                    if (file.delete()) {
                        Log.i(TAG, "Illustration orpheline supprimée: ${file.name}")
                        deletedCount++
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Erreur suppression illustration orpheline", e)
            }
        }

        return deletedCount
    }
}
