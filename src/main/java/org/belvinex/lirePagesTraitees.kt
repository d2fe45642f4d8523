/*
 * Returns the book's pages exactly as the page DAO lists them, unfiltered.
 */
package org.belvinex

import org.belvinex.db.PageEntity

suspend fun MainActivity.lirePagesTraitees(bookId: Int): List<PageEntity> {
    return db.pageDao().getPagesByBook(bookId)
}
