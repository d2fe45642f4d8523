/*
 * Sorts blocks top to bottom, and a block without a bounding box counts as top 0.
 */
package org.belvinex.ocr

import com.google.mlkit.vision.text.Text

private class TraiterDemiPageProductionBlockTopComparator : Comparator<Text.TextBlock> {
    override fun compare(a: Text.TextBlock, b: Text.TextBlock) =
        compareValues(a.boundingBox?.top ?: 0, b.boundingBox?.top ?: 0)
}
