package org.belvinex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Recharge le livre depuis la base et le remplace s'il est toujours le livre actif.
 */
internal suspend fun MainActivity.refreshActiveBook(idLivreActif: Int) {
    val fraiche = withContext(Dispatchers.IO) { db.libraryDao().getBookById(idLivreActif) }
    // Dropped if the row is gone or another book became active meanwhile.
    if (fraiche != null && activeBook?.id == idLivreActif) {
        activeBook = fraiche
    }
}
