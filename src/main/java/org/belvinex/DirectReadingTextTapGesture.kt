/*
 * Any tap returns to the text panel and resets the image zoom to 1 and the pan to zero.
 */
package org.belvinex

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.directReadingTextTap(
    panneauActif: MutableState<PanneauDirectReading>,
    zoomImage: MutableState<Float>,
    panImage: MutableState<Offset>
) {
    // All three states are written in the same tap callback, so the reset always happens together
    // with the panel switch.
    detectTapGestures(onTap = {
        panneauActif.value = PanneauDirectReading.TEXTE
        zoomImage.value = 1f
        panImage.value = Offset.Zero
    })
}
