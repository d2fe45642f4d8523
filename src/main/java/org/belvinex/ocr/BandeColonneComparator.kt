package org.belvinex.ocr

/**
 * Comparator pour trier les bandes d'une colonne selon leur yc.
 */
class BandeColonneComparator(s: Double) : Comparator<BandesAvantOcr.Bande> {
    private val s = s
    /**
     * Both bands use the same s, so the ordering stays consistent within one sort, ascending by
     * colonneYc.
     */
    override fun compare(b1: BandesAvantOcr.Bande, b2: BandesAvantOcr.Bande): Int =
        BandesAvantOcr.colonneYc(s, b1).compareTo(BandesAvantOcr.colonneYc(s, b2))
}
