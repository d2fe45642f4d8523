package org.belvinex

import androidx.compose.ui.graphics.ColorMatrix

/** Sink no-op pour les [ColorMatrix] de la loupe. */
internal object MagnifierColorMatrixSink : (ColorMatrix) -> Unit {
    /**
     * Discards every matrix it receives, so invoking it has no side effect.
     */
    override fun invoke(colorMatrix: ColorMatrix) {
    }
}
