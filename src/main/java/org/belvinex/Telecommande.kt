package org.belvinex

import androidx.compose.ui.graphics.Color

/**
 * Fixed ARGB colours, all fully opaque because the alpha byte is FF, except BLANC_TRANSPARENT.
 */
object Telecommande {
    val ROUGE = Color(0xFFC62820)
    val VERT = Color(0xFF177A42)
    val BLEU = Color(0xFF2459C4)
    val JAUNE = Color(0xFFFFD21F)
    val BLANC = Color(0xFFF2F2F2)
    val GRIS = Color(0xFF3A3A3A)
    val ORANGE = Color(0xFFFFA000)
    val BLANC_TRANSPARENT = Color(0x33F2F2F2)
}
