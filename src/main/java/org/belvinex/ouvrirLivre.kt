/*
 * Opening a book first loads its framing configuration, then clears raw files left over from its
 * previous session.
 */
package org.belvinex

import org.belvinex.camera.FramingManager
import org.belvinex.db.BookEntity
import org.belvinex.ocr.BatchProcessor

suspend fun MainActivity.ouvrirLivre(bookToOpen: BookEntity) {
    FramingManager.loadConfigForBook(this, bookToOpen.id)
    BatchProcessor.cleanupPreviousSessionRawFiles(this, bookToOpen.id)
}
