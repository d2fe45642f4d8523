/*
 * Elements without a bounding box compare below any boxed element, so they sort first.
 */
package org.belvinex.ocr

import com.google.mlkit.vision.text.Text

/** Ordonne de gauche a droite. */
private class FoldDiagnosticLeftComparator : Comparator<Text.Element> {
    override fun compare(a: Text.Element, b: Text.Element): Int =
        compareValues(a.boundingBox?.left, b.boundingBox?.left)
}
