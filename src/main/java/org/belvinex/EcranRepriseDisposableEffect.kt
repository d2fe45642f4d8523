/*
 * Compose effect cleanup: disposing it sets the capture engine's decorVoulu flag back to false.
 */
package org.belvinex

import androidx.compose.runtime.DisposableEffectResult

import org.belvinex.camera.CaptureEngine

class EcranRepriseDisposableEffect(private val captureEngine: CaptureEngine) : DisposableEffectResult {
    override fun dispose() {
        captureEngine.decorVoulu = false
    }
}
