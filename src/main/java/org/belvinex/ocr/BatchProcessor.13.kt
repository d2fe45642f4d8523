package org.belvinex.ocr

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import com.google.mlkit.vision.text.Text
import org.belvinex.db.PageEntity

class BatchProcessor {

    data class BatchResult(
        val discardedByCapture: Map<Int, List<PageEntity>>,
        val framingWarningsByCapture: Map<Int, List<String>>,
        val illustrationCandidates: List<PageEntity> = emptyList()
    )

    data class DirectReadingResult(
        val gauche: String,
        val droite: String,
        val bitmap: Bitmap,
        val cropRect: Rect?,
        val bitmapVerify: Bitmap? = null
    )

    private data class DemiPageResult(
        val bodyText: String,
        val confidence: Float,
        val layout: List<LayoutBlock>,
        val headerText: String,
        val folioCandidats: List<FolioCandidat>,
        val footnoteText: String?,
        val reconstructedImagePath: String? = null,
        val perspectiveSamples: List<PerspectiveSample> = emptyList(),
        val bitmapVerify: Bitmap? = null
    )

    private data class FolioCandidat(val valeur: Int, val boite: Rect)

    /**
     * MÉTHODE DE DIAGNOSTIC :
     * Analyse la fiabilité du texte lu face à la courbure de la reliure.
     * Ne modifie pas la base de données. Loggue les dérives observées.
     */
    object FoldDiagnostic {
        private const val DTAG = "testOCRFoldDiag"

        /**
         * Only logs and reads nothing back. Any side other than exactly "GAUCHE" is measured as a
         * right page. A multi-word line with a word lacking a bounding box throws here.
         */
        fun analyzeCurvature(result: Text, side: String, label: String) {
            Log.i(DTAG, "--- Analyse Courbure $side [$label] ---")

            for (block in result.textBlocks) {
                for (line in block.lines) {
                    // On ne travaille que sur les lignes qui ont plusieurs mots
                    if (line.elements.size < 2) continue

                    // On trie les mots du bord du texte vers la reliure (le pli)
                    // Côté Gauche : pli à droite -> tri croissant X
                    // Côté Droit : pli à gauche -> tri décroissant X
                    val sortedElements = if (side == "GAUCHE") {
                        line.elements.sortedBy { it.boundingBox!!.left }
                    } else {
                        // Sorting by right edge, descending, puts the outer word first and the
                        // word nearest the fold last.
                        line.elements.sortedByDescending { it.boundingBox!!.right }
                    }

                    val firstWord = sortedElements.first()
                    val lastWord = sortedElements.last()

                    // Android y grows downward, so a positive drift means the fold-side word sits
                    // lower. For example, centres at 100 and 112 give a drift of 12px.
                    val firstBox = firstWord.boundingBox!!
                    val lastBox = lastWord.boundingBox!!

                    // Mesure la différence de hauteur Y entre le mot au bord libre et le mot tiré par le pli.
                    val verticalDrift = lastBox.centerY() - firstBox.centerY()

                    // Log.i diagnostique
                    Log.i(DTAG, "Ligne: '${line.text.take(10)}...' | Dérive: ${verticalDrift}px | Angle mot pliure: ${lastWord.angle}°")
                }
            }
        }
    }
}
