/*
 * Waits 600 ms, then writes the book's current display and zoom values to the database through
 * UpdateBookDisplaySettings.
 */
package org.belvinex.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun SaveDisplaySettingsAfterDelay(scope: CoroutineScope, context: Context, bookId: Int, gainLevel: MutableFloatState, pointNoir: MutableFloatState, textZoomLevel: MutableFloatState, imageZoomLevel: MutableFloatState) {
    // If the calling coroutine is cancelled during this wait, nothing is written.
    delay(600)
    UpdateBookDisplaySettings(context, bookId, gainLevel, pointNoir, textZoomLevel, imageZoomLevel)
}
