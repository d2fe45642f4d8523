/*
 * Holds one line for LayoutBlockJson.lines: text, integer edges, boolean and count fields, and
 * word lists. Every field has a default, so a constructor call may omit any of them.
 */
package org.belvinex.ui

internal data class LayoutLineJson(
    val text: String? = null,
    val top: Int = 0,
    val bottom: Int = 0,
    val left: Int = 0,
    val right: Int = 0,
    val taille: String? = null,
    val accentue: Boolean = false,
    val motsAccentues: Int = 0,
    val italique: Boolean = false,
    val motsItaliques: List<Int>? = null,
    val mots: List<MotImageJson>? = null,
    val motsLargeurImage: Int = 0
)
