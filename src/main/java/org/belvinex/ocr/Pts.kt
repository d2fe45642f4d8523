package org.belvinex.ocr

/**
 * Points d'une ligne, avec ses bornes horizontales x0/x1 et son centre vertical yc.
 */
data class Pts(val xs: MutableList<Float>, val ys: MutableList<Float>, var x0: Float, var x1: Float, var yc: Float)
