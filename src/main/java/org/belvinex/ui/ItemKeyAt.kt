/*
 * Adapts a per-item key lambda into a lookup by list index.
 */
package org.belvinex.ui

internal class ItemKeyAt(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
