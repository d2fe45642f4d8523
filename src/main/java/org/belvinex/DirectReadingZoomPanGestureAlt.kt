/*
 * Applies pinch and drag gestures to the image, keeping the zoom between 1 and 6.
 */
package org.belvinex

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

internal suspend fun PointerInputScope.directReadingZoomPanAlt(
    zoomImage: MutableState<Float>,
    panImage: MutableState<Offset>
) {
    // Rotation and centroid are ignored; for example, a zoom of 1 times a 0.5 pinch gives 0.5,
    // raised to 1.
    detectTransformGestures { _, pan, zoom, _ ->
        zoomImage.value = (zoomImage.value * zoom).coerceIn(1f, 6f)
        // Each drag delta is added as is, with no bound on how far the image can move.
        panImage.value = panImage.value + pan
    }
}
