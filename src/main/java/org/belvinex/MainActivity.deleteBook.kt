/*
 * Deletes a book's capture, cover, page and illustration files first, then its page, capture and
 * book rows.
 */
package org.belvinex

import java.io.File

import org.belvinex.db.BookEntity
import org.belvinex.ocr.Couverture

internal suspend fun MainActivity.deleteBookData(book: BookEntity) {
    db.captureDao().getCapturesByBook(book.id).forEach { File(it.filePath).delete() }
    // The cover path is read again from the database rather than from the passed book.
    Couverture.supprimer(db.libraryDao().getBookById(book.id)?.couverturePath)
    db.pageDao().getPagesByBook(book.id).forEach { page ->
        page.pageImagePath?.let { File(it).delete() }
        page.illustrationPath?.let { File(it).delete() }
    }
    // Rows are removed only after their file paths have been read above.
    db.pageDao().deletePagesByBook(book.id)
    db.captureDao().deleteCapturesByBook(book.id)
    db.libraryDao().deleteBook(book.id)
}
