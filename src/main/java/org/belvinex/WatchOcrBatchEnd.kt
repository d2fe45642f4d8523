/*
 * Forgets the engine's batch summary once no chrono state is set and no OCR pages remain.
 */
package org.belvinex

import org.belvinex.camera.CaptureEngine
import org.belvinex.ocr.Chrono

fun watchOcrBatchEnd(captureEngine: CaptureEngine) {
    val progress = captureEngine.ocrProgressFlow.value
    if (Chrono.etat.value == null && (progress == null || progress.remaining == 0))
        captureEngine.oublierBilanLot()
}
