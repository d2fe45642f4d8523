/*
 * Opens the missing-pages dialog and stores which pages were missing, when a finished OCR batch
 * reports gaps.
 */
package org.belvinex

import androidx.compose.runtime.MutableState

import org.belvinex.ocr.OcrProgress

fun showMissingPagesIfNeeded(
    finEnCours: Boolean,
    ocrProgress: OcrProgress?,
    lastMissingPages: MutableState<Set<Int>>,
    showMissingPagesDialog: MutableState<Boolean>,
) {
    // Does nothing while finEnCours is true or progress is null.
    if (!finEnCours && ocrProgress != null && ocrProgress.remaining == 0 && ocrProgress.missingInBatch.isNotEmpty()) {
        lastMissingPages.value = ocrProgress.missingInBatch
        showMissingPagesDialog.value = true
    }
}
