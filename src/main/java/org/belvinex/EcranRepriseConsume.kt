/*
 * Loops until cancelled, consuming every pointer change so touches never reach content underneath.
 */
package org.belvinex

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.ecranRepriseConsume() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { pointerInputChange -> pointerInputChange.consume() }
    }
}
