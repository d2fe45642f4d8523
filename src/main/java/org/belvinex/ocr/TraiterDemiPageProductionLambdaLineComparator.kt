/*
 * Sorts text lines top to bottom by the vertical centre that BatchProcessor.centreVerticalLigne
 * computes.
 */
package org.belvinex.ocr

import com.google.mlkit.vision.text.Text

private class TraiterDemiPageProductionLambdaLineComparator : Comparator<Text.Line> {
    override fun compare(a: Text.Line, b: Text.Line) =
        compareValues(BatchProcessor.centreVerticalLigne(a), BatchProcessor.centreVerticalLigne(b))
}
