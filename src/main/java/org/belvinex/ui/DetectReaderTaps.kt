/*
 * Handles taps in the reader: a single tap flips whether the UI is visible, and a double tap calls
 * toggleReadingMode.
 */
package org.belvinex.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.DetectReaderTaps(toggleReadingMode: () -> Unit, isUiVisible: MutableState<Boolean>) {
    detectTapGestures(
        onDoubleTap = { toggleReadingMode() },
        onTap = { isUiVisible.value = !isUiVisible.value }
    )
}
