/*
 * Fetches the book's pages from the page DAO, the same query lirePagesTraitees uses.
 */
package org.belvinex

import org.belvinex.db.PageEntity

suspend fun MainActivity.pagesPourReprise(bookId: Int): List<PageEntity> {
    return db.pageDao().getPagesByBook(bookId)
}
