/*
 * Click handler that fills renameText with the book's title, then marks the book pending rename in
 * shared state.
 */
package org.belvinex.ui

import androidx.compose.runtime.MutableState

import org.belvinex.db.BookEntity

internal class RenameBookClick(
    private val book: BookEntity,
    private val renameText: MutableState<String>,
    private val bookPendingRename: MutableState<BookEntity?>,
) : Function0<Unit> {
    override fun invoke() {
        this.renameText.value = this.book.title
        this.bookPendingRename.value = this.book
    }
}
