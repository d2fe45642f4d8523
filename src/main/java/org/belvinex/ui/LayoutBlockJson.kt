/*
 * Holds one block's optional text, integer edges, optional yRatioFullPage and nested
 * LayoutLineJson lines.
 */
package org.belvinex.ui

internal data class LayoutBlockJson(
    val text: String? = null,
    val top: Int = 0,
    val bottom: Int = 0,
    val left: Int = 0,
    val right: Int = 0,
    val yRatioFullPage: Float? = null,
    val lines: List<LayoutLineJson>? = null
)
