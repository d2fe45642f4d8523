package org.belvinex.ocr

/**
 * Comparator pour trier les rangs de texte de haut en bas selon leur y au point central.
 */
class RangCentreComparator : Comparator<AplatissementPage.Rang> {
    override fun compare(r1: AplatissementPage.Rang, r2: AplatissementPage.Rang): Int {
        // Each rang is evaluated at its own horizontal midpoint, e.g. x0=100 and x1=300 gives
        // y(200). Rangs of different widths are compared at different x.
        val centre1 = (r1.x0 + r1.x1) / 2.0f
        val y1 = r1.y(centre1)
        
        val centre2 = (r2.x0 + r2.x1) / 2.0f
        val y2 = r2.y(centre2)
        
        return y1.compareTo(y2)
    }
}
