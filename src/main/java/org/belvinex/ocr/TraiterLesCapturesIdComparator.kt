/*
 * Orders captures by ascending id, with null ids placed first.
 */
package org.belvinex.ocr

import org.belvinex.db.CaptureEntity

private class TraiterLesCapturesIdComparator : Comparator<CaptureEntity> {
    override fun compare(a: CaptureEntity, b: CaptureEntity) = compareValues(a.id, b.id)
}
