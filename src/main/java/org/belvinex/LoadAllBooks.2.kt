package org.belvinex

import org.belvinex.db.BookEntity

/**
 * Suspends while the library DAO returns every book, with no filtering.
 */
suspend fun MainActivity.loadAllBooks(): List<BookEntity> =
    db.libraryDao().getAllBooks()
