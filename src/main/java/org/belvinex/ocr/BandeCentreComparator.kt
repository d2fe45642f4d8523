package org.belvinex.ocr

/**
 * Comparator pour trier les bandes de texte de haut en bas selon leur y au point central.
 */
class BandeCentreComparator : Comparator<BandesAvantOcr.Bande> {
    override fun compare(b1: BandesAvantOcr.Bande, b2: BandesAvantOcr.Bande): Int {
        // This is the same midpoint rule as for rangs, computed in Double, e.g. x0=40 and x1=60
        // gives y(50.0).
        val centre1 = (b1.x0 + b1.x1) / 2.0
        val yL = b1.y(centre1)
        
        val centre2 = (b2.x0 + b2.x1) / 2.0
        val yR = b2.y(centre2)
        
        return yL.compareTo(yR)
    }
}
