/*
 * Sends the filter callback the yellow color matrix when inverted mode is on, otherwise an
 * identity matrix.
 */
package org.belvinex

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ColorMatrix

fun emitFilterChange(
    onFilterChange: (ColorMatrix) -> Unit,
    yellowMatrix: FloatArray,
    isInvertedMode: MutableState<Boolean>,
) {
    val isInverted = isInvertedMode.value
    onFilterChange(if (isInverted) ColorMatrix(yellowMatrix) else ColorMatrix())
}
