package org.belvinex.storage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

/**
 * Gestionnaire de compression d'images pour optimiser le stockage
 * Gère le basculement entre RGB couleur et Noir & Blanc selon le mode DEV/PROD
 */
object ImageCompressionManager {

    private val tag = "testOCRImageCompression"

    // MODE ACTIF - Détermine si la compression N&B est appliquée par défaut
    // DEV = Images RGB couleur pour développement OCR
    // PROD = Images en Niveaux de Gris pour optimiser la mémoire
    val activeMode: StorageMode = StorageMode.PROD

    /**
     * Modes de stockage d'images
     */
    enum class StorageMode {
        DEV,   // Couleur (RGB) pour développement et analyse OCR
        PROD   // Noir & Blanc (Grayscale) pour optimiser la mémoire
    }

    /**
     * Convertit une image Bitmap en Noir & Blanc + Optimisation espace
     *
     * @param bitmap L'image source (en couleur), recyclée après conversion
     * @return Bitmap converti en niveaux de gris
     */
    fun convertToGrayscale(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        
        // Créer un nouveau bitmap vierge pour le mode N&B
        val grayscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(grayscaleBitmap)
        val paint = Paint()
        
        // Luminance pondérée (0.299 R + 0.587 G + 0.114 B) sur chaque canal, alpha conservé
        val colorMatrix = ColorMatrix(
            floatArrayOf(
                0.299f, 0.587f, 0.114f, 0f, 0f,
                0.299f, 0.587f, 0.114f, 0f, 0f,
                0.299f, 0.587f, 0.114f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
        )
        
        val filter = ColorMatrixColorFilter(colorMatrix)
        paint.colorFilter = filter
        
        // Dessiner le bitmap original avec le filtre N&B appliqué
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        
        // Libérer la mémoire de l'original
        bitmap.recycle()
        
        return grayscaleBitmap
    }

    /**
     * Compression JPEG
     *
     * @param bitmap L'image Bitmap à compresser
     * @param outputFile Le fichier de sortie
     * @param quality Qualité JPEG (0-100, défaut: 70)
     * @return Vrai si la compression a réussi
     */
    fun compressJpeg(bitmap: Bitmap, outputFile: File, quality: Int = 70): Boolean {
        return try {
            // The stream is closed even if compress throws. The Boolean returned by compress is
            // not checked, so true means only that no exception was thrown.
            FileOutputStream(outputFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)
                fos.flush()
            }

            Log.i(tag, "Image compressée : ${outputFile.name} (qualité ${quality}%)")
            true
        } catch (e: Exception) {
            Log.e(tag, "Erreur compression JPEG", e)
            false
        }
    }

    /**
     * Estime le ratio de compression obtenu
     * Calculé sur base du nombre de bytes sauvés
     *
     * @param originalBitmap Le bitmap original avant compression
     * @param jpegQuality La qualité JPEG utilisée (0-100, défaut: 70)
     * @return Ratio d'économie estimé (0.0 à 0.95)
     */
    fun estimateCompressionRatio(originalBitmap: Bitmap, jpegQuality: Int = 70): Float {
        val originalBytes = originalBitmap.allocationByteCount
        
        // Quality above 100 falls into the first bucket, and negative quality into the last.
        val compressionFactor = when {
            jpegQuality >= 90 -> 0.35f    // 65% économie
            jpegQuality >= 70 -> 0.25f    // 75% économie
            jpegQuality >= 50 -> 0.18f    // 82% économie
            else -> 0.12f                 // 88% économie
        }
        
        val compressedEstimated = originalBytes * compressionFactor
        // originalBytes cancels out, so the result depends only on quality. Quality 70 gives 1 -
        // 0.25 = 0.75. The 0.95 cap is never reached, since the highest value is 0.88.
        val ratio = 1f - (compressedEstimated / originalBytes)
        
        return ratio.coerceIn(0f, 0.95f) // Max 95% d'économie
    }

    /**
     * Effectue la conversion + compression en une seule opération
     * Par défaut, la compression dépend de activeMode
     *
     * @param sourceBitmap Image source en couleur
     * @param outputFile Fichier de sortie final
     * @param applyCompression Active la compression N&B (optionnel)
     * @return Vrai si tout réussit
     */
    fun processAndSaveImage(
        sourceBitmap: Bitmap,
        outputFile: File,
        applyCompression: Boolean = (activeMode == StorageMode.PROD)
    ): Boolean {
        return try {
            if (applyCompression) {
                // CHEMIN PROD - Conversion + Compression N&B
                val grayscaleBitmap = convertToGrayscale(sourceBitmap)
                
                // Utiliser un nom de fichier .jpg
                val jpgFile = File(Regex("\\.(png|jpg)$").replace(outputFile.absolutePath, ".jpg"))
                
                val success = compressJpeg(grayscaleBitmap, jpgFile)
                // The source bitmap was already recycled inside convertToGrayscale. Only the
                // grayscale copy is freed here.
                grayscaleBitmap.recycle()
                
                success
            } else {
                // CHEMIN DEV - Image originale couleur (RGB) préservée
                FileOutputStream(outputFile).use { fos ->
                    sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    fos.flush()
                }
                
                Log.i(tag, "Image DEV sauvegardée (RGB) : ${outputFile.name}")
                true
            }
        } catch (e: Exception) {
            Log.e(tag, "Erreur processAndSaveImage", e)
            false
        }
    }

    /**
     * Migre une image existante vers le format N&B
     * Pour passer du mode DEV au mode PROD
     *
     * @param sourceFile Image originale (couleur)
     * @param destFile Fichier de sortie pour version N&B
     * @return Vrai si la migration réussit
     */
    fun migrateImageToProduction(sourceFile: File, destFile: File): Boolean {
        return try {
            // A missing or undecodable file makes decodeFile return null, so the method returns
            // false without logging.
            val originalBitmap = BitmapFactory.decodeFile(sourceFile.absolutePath)
                ?: return false

            val success = processAndSaveImage(originalBitmap, destFile, applyCompression = true)
            originalBitmap.recycle()

            if (success) {
                Log.i(tag, "Migration production : ${sourceFile.name} → ${destFile.name}")
            }

            success
        } catch (e: Exception) {
            Log.e(tag, "Erreur migration production", e)
            false
        }
    }

    /**
     * Calcule les économies d'espace pour un ensemble d'images
     *
     * @param imageFiles Liste des fichiers d'image
     * @return Pair<TailleOriginale, TailleCompressée> en bytes
     */
    fun calculateTotalSavings(imageFiles: List<File>): Pair<Long, Long> {
        var originalSize = 0L
        var compressedSize = 0L

        imageFiles.forEach { file ->
            if (file.exists()) {
                val size = file.length()
                originalSize += size
                
                // Taille compressée estimée : 73% d'économie
                compressedSize += (size * 0.27f).toLong()
            }
        }

        return Pair(originalSize, compressedSize)
    }

    /**
     * Génère un rapport d'économie d'espace
     *
     * @param imageFiles Liste des images à analyser
     * @return Chaîne formatée avec les économies réalisées
     */
    fun generateStorageReport(imageFiles: List<File>): String {
        val (originalSize, compressedSize) = calculateTotalSavings(imageFiles)
        val savedBytes = originalSize - compressedSize
        // An empty list or zero total gives 0% and avoids dividing by zero.
        val savedPercentage = if (originalSize > 0) {
            ((savedBytes.toFloat() / originalSize) * 100).roundToInt()
        } else 0

        return """
            Rapport d'économie d'espace (N&B JPEG 70% vs RGB):
            • Original: ${String.format("%.1f", originalSize / (1024f * 1024f))} MB
            • Compressé: ${String.format("%.1f", compressedSize / (1024f * 1024f))} MB
            • Économies: ${String.format("%.1f", savedBytes / (1024f * 1024f))} MB ($savedPercentage%)
            • Nombre d'images: ${imageFiles.size}
        """.trimIndent()
    }
}
