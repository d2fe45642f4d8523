/*
 * Serializable width and height pair that gives a page its dimensions.
 */
package org.belvinex.ocr

import kotlinx.serialization.Serializable

@Serializable
data class PageDimensions(
    val width: Float,
    val height: Float
)
