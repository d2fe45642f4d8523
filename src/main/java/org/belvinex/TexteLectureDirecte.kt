/*
 * Immutable pair of two strings; equality and copy compare both fields.
 */
package org.belvinex

data class TexteLectureDirecte(
    val gauche: String,
    val droite: String
)
