package org.belvinex.ocr

import android.graphics.RectF
import com.google.gson.Gson
import kotlinx.serialization.Serializable

@Serializable
data class PageFormatMetadata(
    val folioPairPatternConfirmed: Boolean = false,

    val titleLeftProportions: ProportionBox? = null,
    val titleRightProportions: ProportionBox? = null,
    val folioLeftProportions: ProportionBox? = null,
    val folioRightProportions: ProportionBox? = null,

    // 0f–1f = ratio d'un bloc de texte normal vs un titre
    val avgLineHeightRatio: Float? = null,

    // 0f–1f = hauteur typique d'un bloc de texte normal par rapport à la zone verso
    val textBlockHeightRatio: Float? = null,

    // 0f–1f : distance entre la ligne du pli et la ligne de titre,
    // rapportée à la hauteur de la zone page détectée. 0 = collés, 1 = à l'extrémité opposée.
    val foldDistanceToTitleRatio: Float? = null,

    val capturesAnalyzed: Int = 0,
    val lastAnalyzedAt: Long = 0L,

    // ─── Régression linéaire de farAreaVerticalCoefficient(y) ──────────────
    // Modèle : coefficient(dy) = 1 + slope * (y - pageHeight/2)
    // où y = Y du centre du bloc dans la zone page
    //
    // Convention de signe :
    //   slope POSITIF → blocs au bas de page (y grand) ont un coefficient > 1
    //
    // Stats accumulées (ne stocke aucun échantillon brut) :
    //   sumDyDc = Σ dy * (c - 1)   ; sumDy2 = Σ dy²
    //   slope = sumDyDc / sumDy2
    val perspectiveSumDyDc: Double = 0.0,
    val perspectiveSumDy2: Double = 0.0,
    val perspectiveSamplesUsed: Int = 0,
) {
    companion object {
        const val PERSPECTIVE_MIN_SAMPLES = 30

        private val gson = Gson()

        fun fromJson(json: String?): PageFormatMetadata? {
            return try {
                // Gson does not run the Kotlin constructor, so fields missing from the JSON get
                // JVM zero values, not the declared defaults.
                if (json != null) gson.fromJson(json, PageFormatMetadata::class.java)
                else null
            } catch (e: Exception) {
                // Null input and malformed JSON both give null, so callers cannot tell them apart.
                null // Returns null on malformed JSON
            }
        }

        fun toJson(metadata: PageFormatMetadata?): String? {
            return try {
                metadata?.let { gson.toJson(it) }
            } catch (e: Exception) {
                null // Returns null on serialization failure
            }
        }
    }

    /**
     * When the summed dy² is near zero (samples all at mid-page), the slope is 0 instead of
     * dividing by almost nothing.
     */
    val perspectiveSlope: Double
        get() = if (perspectiveSumDy2 > 1e-6) perspectiveSumDyDc / perspectiveSumDy2 else 0.0

    /** Coefficient de far-area prédit pour un bloc centré à [y] dans une zone page de hauteur [pageHeight]. */
    fun coefficientAt(y: Int, pageHeight: Int): Float {
        // Below 30 accumulated samples or with a non-positive height, the neutral coefficient 1 is
        // returned, so an unfitted slope never scales anything.
        if (perspectiveSamplesUsed < PERSPECTIVE_MIN_SAMPLES || pageHeight <= 0) return 1f
        // Offset from the page's vertical centre, e.g. y=900, pageHeight=1000 gives dy=400; with
        // slope 0.0005, c = 1.2.
        val dy = y - pageHeight / 2f
        val c = 1.0 + perspectiveSlope * dy
        // The clamp bounds any prediction far from the centre to between half and double.
        return c.toFloat().coerceIn(0.5f, 2.0f)
    }

    @Serializable
    data class ProportionBox(
        val widthRatio: Float = 0.5f,
        val heightRatio: Float = 0.05f,
        val topRatio: Float = 0f,
        val leftRatio: Float = 0f,
    ) {
        companion object {
            /**
             * Construit un ProportionBox à partir d'un rectangle Android et de la zone parente.
             */
            fun fromRectangles(element: RectF?, zone: RectF?): ProportionBox? {
                if (element == null || zone == null) return null
                val zoneW = zone.width()
                val zoneH = zone.height()
                // An empty or inverted zone would divide by zero, so it yields null.
                if (zoneW <= 0 || zoneH <= 0) return null
                return ProportionBox(
                    widthRatio = element.width() / zoneW,
                    heightRatio = element.height() / zoneH,
                    topRatio = element.top / zoneH,
                    leftRatio = element.left / zoneW,
                )
            }
        }
    }
}
