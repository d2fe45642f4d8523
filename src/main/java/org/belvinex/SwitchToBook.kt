package org.belvinex

import org.belvinex.camera.FramingManager
import org.belvinex.db.BookEntity
import org.belvinex.ocr.BatchProcessor

/** Ouvre un livre : datage + chargement de sa configuration de cadrage sauvegardée. */
suspend fun switchToBook(activity: MainActivity, leavingBookId: Int?, book: BookEntity) {
    // Persiste la config de cadrage du livre qu'on quitte.
    leavingBookId?.let { FramingManager.saveConfigForBook(activity, it) }

    val dao = activity.db.libraryDao()
    // Stamps the open time in epoch milliseconds on the stored row, so fields written since the
    // passed book was read (last page read, bounds) are kept.
    dao.updateBook((dao.getBookById(book.id) ?: book).copy(lastOpenedAt = System.currentTimeMillis()))

    // Charge la config de cadrage de CE livre.
    FramingManager.loadConfigForBook(activity, book.id)

    // Nettoyage des fichiers raw restés d'une session précédente pour ce livre.
    BatchProcessor.cleanupPreviousSessionRawFiles(activity, book.id)
}
