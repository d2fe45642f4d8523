/*
 * Runs ML Kit object detection with classification on one bitmap and reports whether any detected
 * object carries an illustration-like label above a confidence cutoff. Each call builds a new
 * detector and closes it once the blocking result arrives. Every object's labels are then logged
 * and compared against a fixed keyword set. Any exception yields false, so an error reads as no
 * illustration.
 */
@file:Suppress("MISSING_DEPENDENCY_SUPERCLASS")

package org.belvinex.ocr

import android.graphics.Bitmap
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions

object ObjectDetectionManager {
    private const val tag = "testOCRObjectDetection"

    /**
     * Détecte si un bitmap contient une illustration en analysant les labels des objets détectés
     */
    suspend fun detectIllustrationObjects(bitmap: Bitmap): Boolean {
        return try {
            Log.i(tag, "🔍 Analyse Object Detection sur bitmap ${bitmap.width}x${bitmap.height}")
            
            // Rotation 0 treats the bitmap as already upright.
            val image = InputImage.fromBitmap(bitmap, 0)

            val options = ObjectDetectorOptions.Builder()
                .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE)
                .enableMultipleObjects()
                .enableClassification()
                .build()

            val detector = ObjectDetection.getClient(options)
            val objects = try {
                // Tasks.await blocks the calling thread and throws if called on the main thread,
                // so this must run off it; the finally still closes the detector when it throws.
                Tasks.await(detector.process(image))
            } finally {
                detector.close()
            }

            Log.i(tag, "📊 Object Detection trouvé ${objects.size} objet(s) détecté(s) sur max 5")
            
            var hasIllustration = false
            val illustrationKeywords = setOf(
                "image", "diagram", "chart", "graph", "drawing", "illustration",
                "picture", "photo", "plot", "figure", "sketch", "artwork",
                "icon", "symbol", "logo", "infographic", "map", "poster",
                "visual", "graphic", "visual content", "illustration content"
            )

            for ((index, obj) in objects.withIndex()) {
                val boundingBox = obj.boundingBox
                // Labels are lowercased because the keyword set is all lowercase; matching is
                // exact, so a label such as 'photo album' would not match 'photo'.
                val labels = obj.labels.map { it.text.lowercase() to it.confidence }
                
                Log.i(tag, "  🔹 Objet $index: bbox=[${boundingBox.left},${boundingBox.top},${boundingBox.right},${boundingBox.bottom}]")
                
                for ((labelIndex, label) in labels.withIndex()) {
                    val (labelText, confidence) = label
                    Log.i(tag, "      └─ Label $labelIndex: '$labelText' (conf=${String.format("%.2f", confidence)})")
                    
                    // Vérifier si le label est un mot-clé d'illustration
                    if (illustrationKeywords.contains(labelText) && confidence > 0.4f) {
                        Log.i(tag, "      ✓ MATCH : '$labelText' (conf ${String.format("%.2f", confidence)}) est probablement une illustration!")
                        hasIllustration = true
                    }
                }
            }

            if (hasIllustration) {
                Log.i(tag, "✓ Object Detection: ILLUSTRATION PROBABLE")
            } else {
                Log.i(tag, "✗ Object Detection: Aucune illustration détectée")
            }
            
            hasIllustration
        } catch (e: Exception) {
            Log.w(tag, "Erreur Object Detection", e)
            false
        }
    }
}
