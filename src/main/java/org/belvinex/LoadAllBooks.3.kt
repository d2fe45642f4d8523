package org.belvinex

import org.belvinex.db.BookEntity

/** Charge tous les livres. */
suspend fun loadAllBooks(activity: MainActivity): List<BookEntity> =
    activity.db.libraryDao().getAllBooks()
