package org.belvinex

import android.content.Context
import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.belvinex.db.AppDatabase
import org.belvinex.ocr.MissingPageManager

/**
 * Persists the intentional/non-intentional choices made for the missing pages of a book.
 * Each entry of [intentionalState] is applied to the book's missing-pages JSON, keyed by page index.
 */
suspend fun saveMissingPages(
    context: Context,
    bookId: Int,
    intentionalState: SnapshotStateMap<Int, Boolean>
) {
    try {
        val db = AppDatabase.getDatabase(context)
        val dao = db.libraryDao()
        // An unknown id ends quietly, with nothing saved.
        val book = dao.getBookById(bookId) ?: return

        // Each toggle starts from the previous result, so all choices land in one JSON and the
        // book is written once.
        var json = book.missingPagesJson
        for ((page, intentional) in intentionalState) {
            json = MissingPageManager.toggleIntentional(json, page, intentional)
        }
        dao.updateBook(book.copy(missingPagesJson = json))
    } catch (e: Exception) {
        Log.e("MissingPagesDialog", "Error saving missing pages", e)
    }
}
