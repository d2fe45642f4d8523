package org.belvinex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.belvinex.db.PageEntity

/**
 * Persiste une page puis recharge la liste des pages du livre.
 */
internal suspend fun MainActivity.refreshPagesAfterSave(entity: PageEntity, num: Int) {
    withContext(Dispatchers.IO) { savePage(entity)
    }
    // Reloaded only after the save finishes, so the list includes the page just written.
    pagesList = withContext(Dispatchers.IO) {
        db.pageDao().getPagesByBook(entity.bookId)
    }
    repriseNumero++
    ttsManager?.speak("Page $num enregistrée.")
}

/** Enregistre la page : insérée si elle est nouvelle (id 0), sinon mise à jour. */
private suspend fun MainActivity.savePage(entity: PageEntity) {
    if (entity.id == 0) db.pageDao().insertPage(entity) else db.pageDao().updatePage(entity)
}
