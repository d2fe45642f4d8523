package org.belvinex.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import org.belvinex.db.AppDatabase

suspend fun UpdateBookDisplaySettings(context: Context, bookId: Int, gainLevel: MutableFloatState, pointNoir: MutableFloatState, textZoomLevel: MutableFloatState, imageZoomLevel: MutableFloatState) {
    val db = AppDatabase.getDatabase(context)
    val dao = db.libraryDao()
    val current = dao.getBookById(bookId)
    // If no book has this id, nothing is written.
    current?.let {
        // Gamma is always reset to 1.0; the other fields take the current state values.
        dao.updateBook(
            it.copy(
                gainLevel = gainLevel.floatValue,
                pointNoir = pointNoir.floatValue,
                gamma = 1.0f,
                textZoom = textZoomLevel.floatValue,
                imageZoom = imageZoomLevel.floatValue
            )
        )
    }
}
