/*
 * Fetches pages by book id, the same query as loadBookPages.
 */
package org.belvinex

import org.belvinex.db.PageEntity

suspend fun MainActivity.loadClichePages(bookId: Int): List<PageEntity> =
    db.pageDao().getPagesByBook(bookId)
