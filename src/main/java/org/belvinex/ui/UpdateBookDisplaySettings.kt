/*
 * Saves the reader's display state for one book by loading its row by id and storing a copy with
 * contrast, white threshold and both zoom levels taken from the given state holders.
 */
package org.belvinex.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import org.belvinex.db.AppDatabase

suspend fun UpdateBookDisplaySettings(context: Context, bookId: Int, gainLevel: MutableFloatState, pointNoir: MutableFloatState, textZoomLevel: MutableFloatState, imageZoomLevel: MutableFloatState) {
    val db = AppDatabase.getDatabase(context)
    val dao = db.libraryDao()
    // If no book has this id, the result is null and the call does nothing; no row is inserted.
    val current = dao.getBookById(bookId)
    current?.let {
        // Gamma (sharpnessLevel) is always reset to 1.0; the other fields take the current state values.
        dao.updateBook(
            it.copy(
                contrastLevel = gainLevel.floatValue,
                whiteThreshold = pointNoir.floatValue,
                sharpnessLevel = 1.0f,
                textZoomLevel = textZoomLevel.floatValue,
                imageZoomLevel = imageZoomLevel.floatValue
            )
        )
    }
}
