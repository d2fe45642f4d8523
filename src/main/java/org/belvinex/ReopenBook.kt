/*
 * Passes false to majTermine for the given livreId through the library DAO.
 */
package org.belvinex

suspend fun MainActivity.reopenBook(livreId: Int) {
    db.libraryDao().majTermine(livreId, false)
}
