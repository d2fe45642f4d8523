/*
 * Renders one lazy-grid cell for a list of pages. It takes the page at the given index, reads that
 * page's thumbnail from the shared snapshot map, and checks it against the selected id. It then
 * passes these values and two click callbacks to IllustrationThumbnailCard.
 */
package org.belvinex.ui

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.belvinex.db.PageEntity

internal class ItemContentAt(
    private val items: List<PageEntity>,
    private val thumbnailsState: SnapshotStateMap<Int, Bitmap?>,
    private val onIllustrationSelected: (PageEntity) -> Unit,
    private val selectedPageId: MutableIntState
) {
    @Composable
    operator fun invoke(p1: LazyGridItemScope, p2: Int): Unit = with(p1) {
        val page = items[p2]

        // A missing key and a stored null both give null here. Because this reads a snapshot map
        // during composition, putting a thumbnail in the map later recomposes the cell.
        val bitmap = thumbnailsState[page.id]

        val isSelected = selectedPageId.intValue == page.id

        // Keying remember on page keeps the same lambda across recompositions; selectedPageId
        // needs no key because the state object itself is captured.
        val onClickSelect: () -> Unit = remember(page) { { selectedPageId.intValue = page.id } }
        val onClickChoose: () -> Unit = remember(onIllustrationSelected, page) { { onIllustrationSelected(page) } }

        IllustrationThumbnailCard(
            page,
            bitmap,
            isSelected,
            onClickSelect,
            onClickChoose
        )
    }
}
