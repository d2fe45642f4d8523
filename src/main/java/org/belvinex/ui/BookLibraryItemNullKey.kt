/*
 * A key function that ignores its item and returns null for every input.
 */
package org.belvinex.ui

import kotlin.jvm.functions.Function1

object BookLibraryItemNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
