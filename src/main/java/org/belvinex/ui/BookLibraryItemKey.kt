/*
 * Maps an index to the key lambda's result for items[index], which is never null.
 */
package org.belvinex.ui

import kotlin.jvm.functions.Function1

class BookLibraryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
