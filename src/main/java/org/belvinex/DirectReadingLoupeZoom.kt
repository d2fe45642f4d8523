/*
 * Changes the loupe text zoom by the pinch factor while two or more fingers are down, and keeps
 * the value between 0.3 and 2.
 */
package org.belvinex

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.ranges.coerceIn

// Zoom pincer (détection manuelle des évènements)
internal suspend fun AwaitPointerEventScope.directReadingLoupeZoom(loupeTextZoom: MutableFloatState) {
    // Passing false lets the loupe start even when something else has already consumed the first
    // down event.
    awaitFirstDown(requireUnconsumed = false)
    // Loops until every pointer is lifted, so single-finger moves pass through without being
    // consumed.
    do {
        val event = awaitPointerEvent()
        val pressedPointers = event.changes.count { it.pressed }
        if (pressedPointers >= 2) {  // seulement quand 2 doigts ou plus sont posés
            val zoom = event.calculateZoom()
            if (zoom != 1f) {
                // Example: 1.8 times a 1.25 pinch gives 2.25, which is clamped to 2.
                loupeTextZoom.floatValue = (loupeTextZoom.floatValue * zoom).coerceIn(0.3f, 2f)
                event.changes.forEach { it.consume() }
            }
        }
    } while (event.changes.any { it.pressed })
}
