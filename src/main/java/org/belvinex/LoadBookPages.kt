/*
 * Fetches the pages the page DAO returns for a book id.
 */
package org.belvinex

import org.belvinex.db.PageEntity

suspend fun MainActivity.loadBookPages(bookId: Int): List<PageEntity> =
    db.pageDao().getPagesByBook(bookId)
