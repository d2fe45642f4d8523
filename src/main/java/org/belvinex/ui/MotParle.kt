/*
 * Value type of page index, text, debut and fin; equality compares all four.
 */
package org.belvinex.ui

data class MotParle(
    val pageIndex: Int,
    val texte: String,
    val debut: Int,
    val fin: Int
)
