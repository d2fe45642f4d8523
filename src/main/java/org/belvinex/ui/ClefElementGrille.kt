/*
 * Adapts a key function that takes index and item into an index-only one.
 */
package org.belvinex.ui

class ClefElementGrille(
    private val key: (Int, Any) -> Any,
    private val items: List<Cliche>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
