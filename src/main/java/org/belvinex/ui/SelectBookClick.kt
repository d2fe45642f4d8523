/*
 * Adapts onSelectBook to a no-argument click callback by binding one book.
 */
package org.belvinex.ui

import org.belvinex.db.BookEntity

internal class SelectBookClick(
    private val onSelectBook: (BookEntity) -> Unit,
    private val book: BookEntity,
) : Function0<Unit> {
    override fun invoke() {
        this.onSelectBook(book)
    }
}
