/*
 * Adapts a span function that also takes the item into the index-only form a lazy grid calls,
 * looking the item up in items.
 */
package org.belvinex.ui

class SpanElementGrille(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, Any) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Cliche>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(
        g: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, index: Int
    ): androidx.compose.foundation.lazy.grid.GridItemSpan {
        // An index outside items throws here.
        return span(g, index, items[index])
    }
}
