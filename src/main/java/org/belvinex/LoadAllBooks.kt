/*
 * Returns the library DAO's full book list without filtering or reordering.
 */
package org.belvinex

import org.belvinex.db.BookEntity

suspend fun MainActivity.loadAllBooks(): List<BookEntity> =
    db.libraryDao().getAllBooks()
