package org.belvinex.ocr

import com.google.mlkit.vision.text.Text

/** Cadre englobant des éléments : coin haut-gauche, largeur et hauteur.
 *  Cadre nul pour une liste vide. */
fun calculateBoxBounds(elements: List<Text.Element>): BoxBounds {
    if (elements.isEmpty()) return BoxBounds(0f, 0f, 0f, 0f)
    // An element without a bounding box counts as 0 on every edge, which can pull left and top to
    // 0. For example, boxes (10,20,50,40) and (60,25,90,45) give BoxBounds(10, 20, 80, 25).
    val left = elements.minOf { (it.boundingBox?.left ?: 0).toFloat() }
    val top = elements.minOf { (it.boundingBox?.top ?: 0).toFloat() }
    val right = elements.maxOf { (it.boundingBox?.right ?: 0).toFloat() }
    val bottom = elements.maxOf { (it.boundingBox?.bottom ?: 0).toFloat() }
    return BoxBounds(left, top, right - left, bottom - top)
}
