package org.belvinex

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import org.belvinex.camera.CaptureEngine

internal suspend fun detectZoomGestures(
    scope: PointerInputScope,
    zoom: Float,
    onZoomChange: (Float) -> Unit,
    captureEngine: CaptureEngine,
    isUiVisible: MutableState<Boolean>
) {
    // Scales the current zoom, starting from the one given at call time, clamped to 1..6; e.g. 4 × 2 gives 6.
    var currentZoom = zoom
    scope.detectTransformGestures { _, _, zoomChange, _ ->
        val newZoom = (currentZoom * zoomChange).coerceIn(1f, 6f)
        currentZoom = newZoom
        onZoomChange(newZoom)
        captureEngine.setZoom(newZoom)
        isUiVisible.value = true
    }
}
