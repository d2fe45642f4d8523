package org.belvinex

import org.belvinex.db.PageEntity

/**
 * Lit les pages enregistrées en base pour un livre donné.
 */
internal suspend fun MainActivity.readPagesOfBook(bookId: Int): List<PageEntity> =
    db.pageDao().getPagesByBook(bookId)
