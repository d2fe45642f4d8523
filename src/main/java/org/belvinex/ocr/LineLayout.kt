/*
 * Holds one line's text as a kotlinx-serializable value.
 */
package org.belvinex.ocr

import kotlinx.serialization.Serializable

@Serializable
data class LineLayout(val text: String)
