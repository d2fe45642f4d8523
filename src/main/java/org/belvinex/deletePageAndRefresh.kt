/*
 * Deletes a page and its image files off the main thread, then reloads the book's pages, clamps
 * the current index and speaks a confirmation.
 */
package org.belvinex

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.belvinex.db.PageEntity

/**
 * Supprime une page, nettoie ses médias locaux et resynchronise l'index courant.
 */
internal suspend fun MainActivity.deletePageAndRefresh(entity: PageEntity, blanche: Boolean) {
    withContext(Dispatchers.IO) {
        db.pageDao().deletePage(entity)
        listOfNotNull(entity.pageImagePath, entity.illustrationPath).forEach { chemin ->
            runCatching { File(chemin).delete() }
        }
    }
    pagesList = withContext(Dispatchers.IO) { db.pageDao().getPagesByBook(entity.bookId) }
    // Clamps after shrinking: 3 pages left with index 3 gives 2; an empty list gives 0.
    currentPageIdx = currentPageIdx.coerceIn(0, maxOf(0, pagesList.size - 1))
    repriseNumero++
    val feedback = if (blanche) "Page blanche retirée." else folioDe(entity)?.let { "Page $it supprimée." } ?: "Page supprimée."
    ttsManager?.speak(feedback)
}
