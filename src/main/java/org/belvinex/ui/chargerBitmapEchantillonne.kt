/*
 * Loads an image file downsampled by a power of two to keep width under about 4000 pixels; returns
 * null for a null path or any failure.
 */
package org.belvinex.ui

import android.graphics.Bitmap

internal suspend fun chargerBitmapEchantillonne(chemin: String?): Bitmap? {
    return try {
        if (chemin == null) return null
        // The first decode reads only the dimensions.
        val mesure = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(chemin, mesure)
        var echantillonnage = 1
        // With width 5000, 2500 ≥ 2000 gives a factor of 2, then 1250 stops the loop, so the
        // decoded width is 2500.
        while ((mesure.outWidth / (echantillonnage * 2)) >= 2000) echantillonnage *= 2
        android.graphics.BitmapFactory.decodeFile(
            chemin, android.graphics.BitmapFactory.Options().apply { inSampleSize = echantillonnage })
    } catch (e: Throwable) { null }
}
