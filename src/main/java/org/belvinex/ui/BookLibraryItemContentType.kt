/*
 * Turns an item-based contentType lambda into an index-based one by reading items[index].
 */
package org.belvinex.ui

import kotlin.jvm.functions.Function1

class BookLibraryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
