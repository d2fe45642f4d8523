/*
 * Turns one horizontal drag into at most one page turn, judged when the finger lifts: a net
 * rightward drag over 100 calls onPrevPage, a net leftward one calls onNextPage.
 */
package org.belvinex.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.DetectReaderPageSwipes(onPrevPage: () -> Unit, onNextPage: () -> Unit) {
    // Sum of every drag step, reset when the drag ends; for example, +80 then -30 nets 50, so no
    // page turns.
    var totalDrag = 0f
    detectHorizontalDragGestures(
        onDragEnd = {
            if (totalDrag > 100) onPrevPage()
            else if (totalDrag < -100) onNextPage()
            totalDrag = 0f
        },
        onHorizontalDrag = { change, dragAmount ->
            change.consume()
            totalDrag += dragAmount
        }
    )
}
