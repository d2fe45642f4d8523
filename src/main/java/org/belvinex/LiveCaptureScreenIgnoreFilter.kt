package org.belvinex

import androidx.compose.ui.graphics.ColorMatrix

// Callback de filtre par défaut : ne fait rien
internal object LiveCaptureScreenIgnoreFilter : Function1<ColorMatrix, Unit> {
    /**
     * The matrix is discarded, so filter changes have no effect.
     */
    override fun invoke(matrix: ColorMatrix) {
    }
}
