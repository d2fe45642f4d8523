/*
 * Orders pairs by their first float, ascending; the second value is ignored.
 */
package org.belvinex.ocr

import kotlin.Pair

private class InclinaisonTexteComparator : Comparator<Pair<Float, *>> {
    override fun compare(a: Pair<Float, *>, b: Pair<Float, *>) = compareValues(a.first, b.first)
}
