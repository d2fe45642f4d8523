/*
 * Asks FramingManager to save the framing configuration for the given book.
 */
package org.belvinex.ui

import android.content.Context
import org.belvinex.camera.FramingManager

private suspend fun saveBookFraming(context: Context, bookId: Int) {
    FramingManager.saveConfigForBook(context, bookId)
}
