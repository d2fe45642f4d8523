/*
 * Swapping the arguments reverses the order, so elements without a bounding box sort last.
 */
package org.belvinex.ocr

import com.google.mlkit.vision.text.Text

/** Ordonne de droite a gauche. */
private class FoldDiagnosticRightComparator : Comparator<Text.Element> {
    override fun compare(a: Text.Element, b: Text.Element): Int =
        compareValues(b.boundingBox?.right, a.boundingBox?.right)
}
