/*
 * Gives every stored book by querying the library DAO again.
 */
package org.belvinex

import org.belvinex.db.BookEntity

internal suspend fun MainActivity.refreshedBooks(): List<BookEntity> {
    return db.libraryDao().getAllBooks()
}
