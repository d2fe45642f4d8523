/*
 * Orders rectangles left to right by the integer horizontal centre from Rect.centerX.
 */
package org.belvinex.ocr

import android.graphics.Rect

private class RedresserCentreXComparator : Comparator<Rect> {
    override fun compare(a: Rect, b: Rect) = compareValues(a.centerX(), b.centerX())
}
