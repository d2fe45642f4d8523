/*
 * When the Compose effect is disposed, this unregisters the engine's framing preview frame
 * callback by setting it to null.
 */
package org.belvinex

import androidx.compose.runtime.DisposableEffectResult
import org.belvinex.camera.CaptureEngine

internal class ClearFramingPreviewCallback(
    private val captureEngine: CaptureEngine
) : DisposableEffectResult {
    override fun dispose() {
        captureEngine.setOnFramingPreviewFrame(null)
    }
}
