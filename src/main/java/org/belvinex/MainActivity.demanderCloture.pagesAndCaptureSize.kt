/*
 * Loads a book's pages together with the total byte size on disk of its captures whose status is
 * TRAITE, and returns both as a pair.
 */
package org.belvinex

import java.io.File

import org.belvinex.db.BookEntity
import org.belvinex.db.PageEntity

internal suspend fun MainActivity.pagesAndCaptureSize(book: BookEntity): Pair<List<PageEntity>, Long> {
    val pages = db.pageDao().getPagesByBook(book.id)
    val captures = db.captureDao().getCapturesByBook(book.id)
    // Seules les captures deja traitees sont comptees
    val tailleCaptures = captures.filter { it.status == "TRAITE" }.sumOf { capture ->
        val file = File(capture.filePath)
        // A capture whose file no longer exists adds 0 bytes, so missing files do not stop the
        // sum.
        if (file.exists()) file.length() else 0L
    }
    return pages to tailleCaptures
}
