/*
 * Drives UI visibility from taps: each single tap flips the flag, and a double tap always hides
 * the UI.
 */
package org.belvinex

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun detectUiVisibilityTaps(
    scope: PointerInputScope,
    isUiVisible: MutableState<Boolean>
) {
    // Because a double-tap handler is set, a single tap fires only after the double-tap timeout
    // passes.
    scope.detectTapGestures(
        onDoubleTap = { isUiVisible.value = false },
        onTap = { isUiVisible.value = !isUiVisible.value }
    )
}
