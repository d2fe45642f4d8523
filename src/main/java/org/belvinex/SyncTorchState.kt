/*
 * Polls the engine's isTorchOn every 500 ms and copies it into lampe when the two differ. The loop
 * ends only when the coroutine is cancelled during delay.
 */
package org.belvinex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.belvinex.camera.CaptureEngine

internal suspend fun syncTorchState(captureEngine: CaptureEngine, lampe: MutableState<Boolean>) {
    while (true) {
        delay(500)
        if (lampe.value != captureEngine.isTorchOn) {
            lampe.value = captureEngine.isTorchOn
        }
    }
}
