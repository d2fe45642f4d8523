package org.belvinex.ocr

/**
 * Comparator pour trier les Pts par yc.
 */
class PtsYcComparator : Comparator<Pts> {
    /**
     * This sorts in ascending yc order. Float.compareTo places NaN after every number and -0.0
     * before 0.0.
     */
    override fun compare(pt1: Pts, pt2: Pts): Int = pt1.yc.compareTo(pt2.yc)
}
