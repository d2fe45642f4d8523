package org.belvinex.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF

/**
 * Utilitaire pour la manipulation des Bitmaps (recadrage et stockage des zones).
 */
object ImageCropper {

    data class CroppedZones(
        val pageLeft: Bitmap,
        val pageRight: Bitmap,
        val headerLeft: Bitmap,
        val headerRight: Bitmap,
        val footerLeft: Bitmap,
        val footerRight: Bitmap,
        val horsTexte: Bitmap

    )

    /**
     * Procède au recadrage de l'image selon les ratios définis par le FramingManager.
     */
    fun cropZones(
        fullBitmap: Bitmap,
        config: FramingManager.FramingConfig
    ): CroppedZones {
        val fullWidth = fullBitmap.width
        val fullHeight = fullBitmap.height
        /**
         * Every rectangle here is a fraction of the full bitmap (0..1), not pixels; cropRect
         * scales them.
         */
        val crop = config.masterCrop

        // 1. Calcul des rectangles relatifs (Pourcentages)
        val textLeftRect = RectF(
            config.pageLeft.left,
            crop.top + (crop.height() * 0.18f),
            config.pageLeft.right,
            crop.top + (crop.height() * 0.82f)
        )

        /**
         * Text spans 18% to 82% of the crop height, leaving 3% gaps next to the 15% header and
         * footer bands; e.g. top 0.1 and height 0.8 give text 0.244 to 0.756.
         */
        val textRightRect = RectF(
            config.pageRight.left,
            crop.top + (crop.height() * 0.18f),
            config.pageRight.right,
            crop.top + (crop.height() * 0.82f)
        )

        val headerRatio = 0.15f
        val hText = crop.height() * headerRatio // réutilisé pour l'en-tête et le pied de page

        val headerRect = RectF(crop.left, crop.top, crop.right, crop.top + hText)
        val footerRect = RectF(crop.left, crop.bottom - hText, crop.right, crop.bottom)

        // 2. Extraction effective
        val pleft = ImageCropper.cropRect(fullBitmap, textLeftRect)
        val pright = ImageCropper.cropRect(fullBitmap, textRightRect)
        /**
         * Header and footer reuse each page's horizontal bounds, giving one header and footer
         * bitmap per page.
         */
        val hLeft = ImageCropper.cropRect(fullBitmap, RectF(config.pageLeft.left, headerRect.top, config.pageLeft.right, headerRect.bottom))
        val hRight = ImageCropper.cropRect(fullBitmap, RectF(config.pageRight.left, headerRect.top, config.pageRight.right, headerRect.bottom))
        val fLeft = ImageCropper.cropRect(fullBitmap, RectF(config.pageLeft.left, footerRect.top, config.pageLeft.right, footerRect.bottom))
        val fRight = ImageCropper.cropRect(fullBitmap, RectF(config.pageRight.left, footerRect.top, config.pageRight.right, footerRect.bottom))
        val htext = ImageCropper.cropRect(fullBitmap, config.horsTexte)
        return CroppedZones(pleft,pright,hLeft,hRight,fLeft,fRight,htext)
    }

    /**
     * Recadre la zone donnée en proportions de l'image.
     */
    fun cropRect(
        fullBitmap: Bitmap,
        rectPercent: RectF
    ): Bitmap {
        val fullWidth = fullBitmap.width
        val fullHeight = fullBitmap.height
        // 1. Conversion des pourcentages en coordonnées de pixels réels
        // On ajoute des protections (minimum 1 pixel) pour éviter le crash de taille nulle
        val x = (fullWidth * rectPercent.left).toInt().coerceIn(0, fullWidth - 1)
        val y = (fullHeight * rectPercent.top).toInt().coerceIn(0, fullHeight - 1)
        val right = (fullWidth * rectPercent.right).toInt().coerceIn(x + 1, fullWidth)
        val bottom = (fullHeight * rectPercent.bottom).toInt().coerceIn(y + 1, fullHeight)
        
        val width = right - x
        val height = bottom - y

        // 2. Extraction du rectangle
        return Bitmap.createBitmap(fullBitmap, x, y, width, height)
    }

    /**
     * Redressement d'une Bitmap selon la valeur de degrees.
     */
    fun rotateBitmap(source: Bitmap, degrees: Float): Bitmap {
        // Below 0.05 degrees the same instance is returned, not a copy.
        if (Math.abs(degrees) < 0.05f) return source

        val width = source.width
        val height = source.height
        // Conserve la configuration de la source, ARGB_8888 par défaut
        val config = source.config ?: Bitmap.Config.ARGB_8888
        // Création de la destination
        val rotated = Bitmap.createBitmap(width, height, config)
        
        val canvas = Canvas(rotated)
        val matrix = Matrix()
        // On tourne autour du centre
        matrix.postRotate(degrees, source.width / 2f, source.height / 2f)

        // Le 'paint' avec ANTI_ALIAS_FLAG et FILTER_BITMAP_FLAG lisse les contours
        canvas.drawBitmap(
            source, 
            matrix, 
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        )

        return rotated
    }
}
