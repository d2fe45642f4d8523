/*
 * Consumes every pointer change in an endless loop, so no touch passes through.
 */
package org.belvinex

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.ecranCouvertureConsume() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
