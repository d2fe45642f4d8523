/*
 * Serializable rectangle given by an x and y position plus width and height.
 */
package org.belvinex.ocr

import kotlinx.serialization.Serializable

@Serializable
data class BoxBounds(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
)
