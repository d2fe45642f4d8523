/*
 * Runs the loupe pinch-zoom handler once for each pointer gesture, then waits for the next
 * gesture.
 */
package org.belvinex

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.directReadingLoupe(loupeTextZoom: MutableFloatState) {
    awaitEachGesture {
        directReadingLoupeZoom(loupeTextZoom)
    }
}
