/*
 * Loads a page image from photo if that file exists, else from the page's own path, shrunk by
 * powers of two while the width stays at least 1800 pixels. Only a photo with side GAUCHE or
 * DROITE is cropped. Any throw yields null.
 */
package org.belvinex.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import org.belvinex.db.PageEntity

internal fun decodePhotoDePage(photo: String?, page: PageEntity): Bitmap? = try {
    val photoExistante = photo?.takeIf { File(it).exists() }
    val cheminFichier = photoExistante
        ?: page.pageImagePath?.takeIf { File(it).exists() }
    cheminFichier?.let { chemin ->
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(chemin, options)
        var facteur = 1
        while (options.outWidth / (facteur * 2) >= 1800) facteur *= 2
        BitmapFactory.decodeFile(chemin, BitmapFactory.Options().apply { inSampleSize = facteur })
            ?.let { bitmap ->
                // A photo of a double page keeps only the half of the requested side
                if (photoExistante != null && page.side in setOf("GAUCHE", "DROITE")) {
                    // With width 2000, 1120 columns are kept, and DROITE starts at 880.
                    val largeur = (bitmap.width * 0.56).toInt()
                    val depart = if (page.side == "GAUCHE") 0 else bitmap.width - largeur
                    Bitmap.createBitmap(bitmap, depart, 0, largeur, bitmap.height)
                        .also { recadre -> if (recadre != bitmap) bitmap.recycle() }
                } else bitmap
            }
    }
} catch (_: Throwable) { null }
