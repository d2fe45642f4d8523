/*
 * When the Compose effect is disposed, this resets the capture engine's decorVoulu flag to false.
 */
package org.belvinex

import androidx.compose.runtime.DisposableEffectResult
import org.belvinex.camera.CaptureEngine

internal class ResetDecorVoulu(
    private val captureEngine: CaptureEngine
) : DisposableEffectResult {
    override fun dispose() {
        captureEngine.decorVoulu = false
    }
}
