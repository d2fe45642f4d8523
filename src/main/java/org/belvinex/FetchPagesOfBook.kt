/*
 * Fetches a book's stored pages straight from the page DAO.
 */
package org.belvinex

import org.belvinex.db.PageEntity

/**
 * Private, so callable only inside this file; it issues the same query as readPagesOfBook.
 */
private suspend fun MainActivity.fetchPagesOfBook(bookId: Int): List<PageEntity> =
    db.pageDao().getPagesByBook(bookId)
