package org.belvinex.camera

import android.util.Size

class LogOptiqueEtChampSortedByDescending2 : Comparator<Size> {
    override fun compare(first: Size, second: Size): Int {
        // 1. Calcul des surfaces (Area) pour chaque format
        val area1 = first.width.toLong() * first.height
        val area2 = second.width.toLong() * second.height

        // 2. Comparaison pour un tri "decroissant"
        return compareValues(area2, area1)
    }
}
