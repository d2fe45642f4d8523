package org.belvinex

import java.io.File

import org.belvinex.db.BookEntity

/**
 * Efface les fichiers des captures et des pages d'un livre, puis leurs
 * enregistrements en base. Renvoie le résultat de la suppression des captures.
 */
suspend fun MainActivity.effacerLivreActif(book: BookEntity): Int {
    db.captureDao().getCapturesByBook(book.id).forEach { capture ->
        File(capture.filePath).delete()
    }
    db.pageDao().getPagesByBook(book.id).forEach { page ->
        page.pageImagePath?.let { File(it).delete() }
        page.illustrationPath?.let { File(it).delete() }
    }
    // Rows go only after their files, because the file paths are read from these rows.
    db.pageDao().deletePagesByBook(book.id)
    return db.captureDao().deleteCapturesByBook(book.id)
}
