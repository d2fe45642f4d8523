package org.belvinex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Charge la liste des pages du livre sur le dispatcher IO puis la publie dans [pagesList].
 */
private suspend fun MainActivity.loadPagesList(bookId: Int) {
    // The query runs on IO; pagesList is then assigned back on the caller's dispatcher.
    pagesList = withContext(Dispatchers.IO) { readPagesOfBook(bookId) }
}
