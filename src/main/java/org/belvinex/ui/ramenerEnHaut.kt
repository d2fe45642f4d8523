/*
 * Suspending helper that jumps the grid to its first item without animation.
 */
package org.belvinex.ui

private suspend fun ramenerEnHaut(etatGrille: androidx.compose.foundation.lazy.grid.LazyGridState) {
    etatGrille.scrollToItem(0)
}
