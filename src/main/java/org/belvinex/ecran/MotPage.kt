package org.belvinex.ecran

/** Un mot et sa zone, en pixels de la largeur de référence ; ligne vaut -1 si elle est inconnue. */
internal data class MotPage(val x0: Int, val y0: Int, val x1: Int, val y1: Int, val ligne: Int = -1)
