/*
 * When tapped, switches the reading panel from text to image, but only if a source bitmap exists.
 */
package org.belvinex

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.directReadingTapGesture(
    sourceBitmap: Bitmap?,
    panneauActif: MutableState<PanneauDirectReading>
) {
    // Checked once on entry, so no tap detector is installed unless the text panel is active at
    // that moment.
    if (panneauActif.value != PanneauDirectReading.TEXTE) return
    detectTapGestures(onTap = {
        if (sourceBitmap != null) panneauActif.value = PanneauDirectReading.IMAGE
    })
}
