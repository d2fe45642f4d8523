/*
 * Drags a fold marker horizontally, keeping its dp position in currentFoldX and passing onUpdate
 * that position as a fraction of w.
 */
package org.belvinex.ui

import android.graphics.RectF
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

/**
 * Fold marker dragging.
 */
private suspend fun PointerInputScope.foldMarkerDrag(
    density: Density,
    master: RectF,
    w: Float,
    onUpdate: (Float) -> Unit,
    currentFoldX: MutableFloatState
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        val dpDragX = with(density) { dragAmount.x.toDp().value }
        
        // With w = 400 and master spanning 0.1 to 0.9, the position is held between 40 and 360.
        currentFoldX.floatValue = (currentFoldX.floatValue + dpDragX).coerceIn(master.left * w, master.right * w)
        onUpdate(currentFoldX.floatValue / w)
    }
}
