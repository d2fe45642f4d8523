/*
 * Saves the framing configuration for one book by passing it to FramingManager.
 */
package org.belvinex.ui

import android.content.Context

import org.belvinex.camera.FramingManager

suspend fun saveReaderConfig(context: Context, bookId: Int) {
    FramingManager.saveConfigForBook(context, bookId)
}
