/*
 * Turns the torch on at start when settings request it.
 */
package org.belvinex

import org.belvinex.camera.CaptureEngine

fun startTorchIfConfigured(captureEngine: CaptureEngine) {
    if (Reglages.lampeAuDemarrage && !captureEngine.isTorchOn) captureEngine.toggleTorch()
}
