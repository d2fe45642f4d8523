/*
 * Describes one paragraph's layout as serializable data: indent, line layouts and font sizes.
 */
package org.belvinex.ocr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let any field be absent when decoding; font sizes use the key font_sizes.
 */
@Serializable
data class ParagraphLayout(
    val indent: Float = 0f,
    val lines: List<LineLayout> = emptyList(),
    @SerialName("font_sizes") val fontSizes: List<Float> = emptyList(),
)
