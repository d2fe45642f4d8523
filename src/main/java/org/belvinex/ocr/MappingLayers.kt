/*
 * Carries two bitmaps alongside extracted line paths, text and word data; recycle releases the
 * bitmaps.
 */
package org.belvinex.ocr

import android.graphics.Bitmap
import android.graphics.PointF

data class MappingLayers(
    val bitmapMapping: Bitmap,
    val bitmapVerify: Bitmap,
    val linePaths: List<List<PointF>> = emptyList(),
    val texteDirect: String = "",
    val pasMedian: Float = 0f,
    val motsNonEncodes: Int = 0,
    val mots: List<Mot> = emptyList()
) {
    fun recycle() {
        if (!bitmapMapping.isRecycled) bitmapMapping.recycle()
        // The identity check skips this bitmap when both fields share one object, since it was
        // already recycled just above.
        if (!bitmapVerify.isRecycled && bitmapVerify !== bitmapMapping) bitmapVerify.recycle()
    }
}
