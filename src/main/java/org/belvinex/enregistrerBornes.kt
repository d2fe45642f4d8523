/*
 * Passes the book's first and last bounds, either possibly null, to the library DAO.
 */
package org.belvinex

suspend fun MainActivity.enregistrerBornes(livreId: Int, premier: Int?, dernier: Int?) {
    db.libraryDao().majBornes(livreId, premier, dernier)
}
