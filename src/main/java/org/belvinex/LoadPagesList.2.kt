package org.belvinex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Charge la liste des pages du livre en arrière-plan, puis guide l'utilisateur selon le
 * résultat.
 */
internal suspend fun MainActivity.loadPagesList(bookId: Int) {
    val result = withContext(Dispatchers.IO) {
        readPagesOfBook(bookId)
    }
    // Assigned back on the caller's dispatcher, before guidance uses the new list.
    pagesList = result
    guidageApresResultat()
}
