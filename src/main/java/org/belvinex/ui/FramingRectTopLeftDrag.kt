/*
 * Moves a framing rectangle as a whole: each drag step, converted from pixels to dp, shifts all
 * four edges by the same amount, then notifyUpdate gets the edges, the lock flag, w and h.
 */
package org.belvinex.ui

import android.graphics.RectF
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

private suspend fun PointerInputScope.framingRectTopLeftDrag(
    density: Density,
    left: MutableFloatState,
    right: MutableFloatState,
    top: MutableFloatState,
    bottom: MutableFloatState,
    isLocked: Boolean,
    onUpdate: (RectF) -> Unit,
    w: Float,
    h: Float
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        val dpDragX = with(density) { dragAmount.x.toDp().value }
        val dpDragY = with(density) { dragAmount.y.toDp().value }
        
        // Moves the whole rectangle
        left.floatValue += dpDragX; right.floatValue += dpDragX
        // Adding one delta to opposite edges keeps the size unchanged, so left 10 and right 110
        // dragged by 5 become 15 and 115.
        top.floatValue += dpDragY; bottom.floatValue += dpDragY
        notifyUpdate(isLocked, onUpdate, w, h, left, top, right, bottom)
    }
}
