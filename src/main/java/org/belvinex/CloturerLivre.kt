/*
 * Deletes the files of the book's captures whose status is TRAITE, then marks the book as
 * finished.
 */
package org.belvinex

import java.io.File

internal suspend fun cloturerLivre(activity: MainActivity, livreId: Int) {
    activity.db.captureDao().getCapturesByBook(livreId)
        .filter { it.status == "TRAITE" }
        .forEach { File(it.filePath).delete() }
    activity.db.libraryDao().majTermine(livreId, true)
}
