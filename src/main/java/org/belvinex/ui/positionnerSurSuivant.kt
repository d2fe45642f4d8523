/*
 * Scrolls the grid once to the capture whose id is suivant, but only while the flag is set.
 */
package org.belvinex.ui

private suspend fun positionnerSurSuivant(
    l: List<Cliche>, etatGrille: androidx.compose.foundation.lazy.grid.LazyGridState,
    aPositionner: androidx.compose.runtime.MutableState<Boolean>,
    suivant: Int?
) {
    if (!aPositionner.value) return
    // The flag is cleared before the lookup, so a null or missing id still uses it up.
    aPositionner.value = false
    val idx = l.indexOfFirst { suivant != null && it.capture.id == suivant }
    if (idx >= 0) etatGrille.scrollToItem(idx)
}
