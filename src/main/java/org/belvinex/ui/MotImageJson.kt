/*
 * Holds an optional string t and four Ints, each defaulting to zero.
 */
package org.belvinex.ui

internal data class MotImageJson(
    val t: String? = null,
    val x0: Int = 0,
    val y0: Int = 0,
    val x1: Int = 0,
    val y1: Int = 0
)
