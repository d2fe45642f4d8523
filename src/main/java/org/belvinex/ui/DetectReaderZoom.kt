/*
 * Applies pinch zoom to the zoom level of the current mode, text or image, and keeps it within
 * that mode's bounds; the pan and rotation parts of the gesture are ignored.
 */
package org.belvinex.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.DetectReaderZoom(zoomTextMin: Float, zoomTextMax: Float, zoomImageMin: Float, zoomImageMax: Float, isTextMode: MutableState<Boolean>, textZoomLevel: MutableFloatState, imageZoomLevel: MutableFloatState, isUiVisible: MutableState<Boolean>) {
    detectTransformGestures { _, _, zoom, _ ->
        if (isTextMode.value) {
            // Each gesture step multiplies the level; for example, 1.5 times 1.2 gives 1.8, cut to
            // zoomTextMax if that is lower.
            textZoomLevel.floatValue = (textZoomLevel.floatValue * zoom).coerceIn(zoomTextMin, zoomTextMax)
        } else {
            imageZoomLevel.floatValue = (imageZoomLevel.floatValue * zoom).coerceIn(zoomImageMin, zoomImageMax)
        }
        // Any pinch also makes the UI visible.
        isUiVisible.value = true
    }
}
