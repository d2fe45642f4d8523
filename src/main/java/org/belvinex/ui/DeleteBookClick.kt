/*
 * Click handler that marks its book pending deletion in shared state, leaving any action to
 * observers.
 */
package org.belvinex.ui

import androidx.compose.runtime.MutableState

import org.belvinex.db.BookEntity

internal class DeleteBookClick(
    private val book: BookEntity,
    private val bookPendingDelete: MutableState<BookEntity?>,
) : Function0<Unit> {
    override fun invoke() {
        this.bookPendingDelete.value = this.book
    }
}
