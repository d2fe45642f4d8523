package org.belvinex.ocr

import android.graphics.Rect
import com.google.mlkit.vision.text.Text

/**
 * Holds no state and only groups the OCR layout models. Being data classes, they compare by field
 * values and are changed through copy().
 */
object BatchProcessor {

    // --- Modèles de Données de Mise en Page (OCR) ---

    data class LayoutBlock(
        val text: String,
        val top: Int,
        val bottom: Int,
        val left: Int,
        val right: Int,
        // Position Y du bloc en fraction de la hauteur totale de la page.
        val yRatioFullPage: Float? = null,
        // Lignes déjà regroupées du bloc ; vide par défaut.
        val lines: List<LayoutLine> = emptyList()
    )

    // Modèle d'une ligne reconstituée pendant le parsing OCR.
    data class OcrLine(
        val text: String,
        val boundingBox: Rect,
        val angle: Float,
        val elements: List<Text.Element>
    )

    /**
     * Declaration order sets each constant's ordinal, so reordering changes any ordinal-based sort
     * or comparison. LayoutLine defaults to NORMAL.
     */
    enum class Taille { GROS, NORMAL, PETIT }

    // Une ligne de texte reconstituée pendant la procédure OCR. `mots` porte
    // la géométrie par mot de la ligne.
    data class LayoutLine(
        val text: String,
        val top: Int,
        val bottom: Int,
        val left: Int,
        val right: Int,
        val taille: Taille = Taille.NORMAL,
        val accentue: Boolean = false,
        val motsAccentues: Int = 0,
        val italique: Boolean = false,
        val motsItaliques: List<Int> = emptyList(),
        val mots: List<AplatissementPage.MotImage> = emptyList(),
        val motsLargeurImage: Int = 0
    )

    /**
     * Only text and confidence are required. The other fields fall back to null, 0 or an empty
     * string, so a text-only result needs just those two.
     */
    data class OcrResult(
        val text: String,
        val confidence: Float,
        val layoutJson: String? = null,          // JSON de mise en page, accompagne le TXT
        val avgLineHeightPx: Int = 0,
        val leadingHeaderText: String = "",
        val leadingPageNumber: Int? = null,
        val footnoteText: String? = null,
        val mappingLayers: MappingLayers? = null,
        // Cadres des blocs de la mise en page.
        val boxes: PageLayout? = null
    )

}
