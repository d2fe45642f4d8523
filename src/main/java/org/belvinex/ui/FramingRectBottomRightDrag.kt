/*
 * Resizes a framing rectangle from its bottom-right corner: each drag step, converted from pixels
 * to dp, is added to right and bottom, then notifyUpdate gets all four edges, the lock flag, w and
 * h.
 */
package org.belvinex.ui

import android.graphics.RectF
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

/**
 * Framing rectangle handlers.
 */
private suspend fun PointerInputScope.framingRectBottomRightDrag(
    density: Density,
    right: MutableFloatState,
    bottom: MutableFloatState,
    isLocked: Boolean,
    onUpdate: (RectF) -> Unit,
    w: Float,
    h: Float,
    left: MutableFloatState,
    top: MutableFloatState
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        val dpDragX = with(density) { dragAmount.x.toDp().value }
        val dpDragY = with(density) { dragAmount.y.toDp().value }
        
        // Left and top stay fixed, so the drag changes the size rather than the position.
        right.floatValue += dpDragX
        bottom.floatValue += dpDragY
        notifyUpdate(isLocked, onUpdate, w, h, left, top, right, bottom)
    }
}
