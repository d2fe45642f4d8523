/*
 * Fetches the page DAO's pages for the given book's id.
 */
package org.belvinex

import org.belvinex.db.BookEntity
import org.belvinex.db.PageEntity

suspend fun MainActivity.loadPagesOfBook(bookToOpen: BookEntity): List<PageEntity> =
    db.pageDao().getPagesByBook(bookToOpen.id)
