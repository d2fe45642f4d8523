/*
 * Returns the list from the library DAO's getAllBooks query, unchanged.
 */
package org.belvinex

import org.belvinex.db.BookEntity

suspend fun MainActivity.tousLesLivres(): List<BookEntity> {
    return db.libraryDao().getAllBooks()
}
