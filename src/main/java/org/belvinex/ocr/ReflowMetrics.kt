package org.belvinex.ocr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Métriques de conformité au reflow.
 */
@Serializable
data class ReflowMetrics(
    /** Taille de texte détectée, en points */
    @SerialName("font_size_pt") val fontSizePt: Float,

    /** Ratio de conformité */
    @SerialName("conformity_ratio") val conformityRatio: Float,

    /** Conformité exprimée en pourcentage */
    @SerialName("conformity_percent") val conformityPercent: Float,

    /** Statut de la mesure */
    val status: String
)
