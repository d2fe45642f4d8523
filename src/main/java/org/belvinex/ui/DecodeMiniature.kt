/*
 * Decodes an image file shrunk by powers of two while its width stays at least largeurPx, and
 * returns null for a null path or any throw.
 */
package org.belvinex.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun decodeMiniature(chemin: String?, largeurPx: Int): Bitmap? = try {
    chemin?.let { file ->
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file, options)
        var echantillon = 1
        // With width 1300 and largeurPx 320, 650 and 325 pass and 162 fails, so the factor is 4.
        while (options.outWidth / (echantillon * 2) >= largeurPx) echantillon *= 2
        BitmapFactory.decodeFile(file, BitmapFactory.Options().apply { inSampleSize = echantillon })
    }
} catch (_: Throwable) { null }
