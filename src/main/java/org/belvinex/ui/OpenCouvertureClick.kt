/*
 * No-argument click handler that forwards its bound book to onCouverture.
 */
package org.belvinex.ui

import org.belvinex.db.BookEntity

internal class OpenCouvertureClick(
    private val onCouverture: (BookEntity) -> Unit,
    private val book: BookEntity,
) : Function0<Unit> {
    override fun invoke() {
        this.onCouverture(book)
    }
}
