/*
 * Adapts a per-item content-type lambda into a lookup by list index.
 */
package org.belvinex.ui

internal class ItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
