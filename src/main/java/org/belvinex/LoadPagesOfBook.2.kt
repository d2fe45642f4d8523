package org.belvinex

import org.belvinex.db.BookEntity
import org.belvinex.db.PageEntity

/** Charge les pages d'un livre. */
suspend fun loadPagesOfBook(activity: MainActivity, book: BookEntity): List<PageEntity> =
    activity.db.pageDao().getPagesByBook(book.id)
