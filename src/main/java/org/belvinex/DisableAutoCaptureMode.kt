/*
 * When the Compose effect is disposed, this switches the capture engine's auto-capture mode off.
 */
package org.belvinex

import androidx.compose.runtime.DisposableEffectResult
import org.belvinex.camera.CaptureEngine

internal class DisableAutoCaptureMode(
    private val captureEngine: CaptureEngine
) : DisposableEffectResult {
    override fun dispose() {
        captureEngine.setAutoCaptureMode(false)
    }
}
