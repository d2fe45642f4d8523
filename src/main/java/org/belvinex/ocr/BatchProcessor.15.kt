package org.belvinex.ocr

class BatchProcessor {
    // Échantillon de perspective : coefficient mesuré à l'ordonnée y.
    private data class PerspectiveSample(val y: Int, val coefficient: Float)

    // Issue d'une tentative de reprise.
    data class ResultatReprise(
        val pageIdRetour: Int?,
        val message: String,
        val terminee: Boolean,
        val forcable: Boolean = false
    )

    // Accumulateurs pour une régression linéaire du coefficient selon dy.
    private class SommePerspective {
        /**
         * While count is zero, both sums stay at 0.0.
         */
        var count = 0
        /**
         * Double sums keep precision when many Float coefficients are added together.
         */
        var sumDy2 = 0.0
        var sumDyDc = 0.0
    }

    enum class Taille {
        GROS, NORMAL, PETIT
    }
}
