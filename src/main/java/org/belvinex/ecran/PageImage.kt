package org.belvinex.ecran

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.abs
import kotlin.math.max

/**
 * Affiche l'image d'une page à la largeur de la vue, en niveaux de gris
 * contrastés en positif, ou inversée en jaune sur noir comme le texte de
 * [PageTexte].
 *
 * Les mots surlignés sont encadrés, leur ligne est éclairée, et la page
 * glisse pour garder le premier mot surligné à l'écran.
 */
internal class PageImage(context: Context) : View(context) {

    private var image: Bitmap? = null
    private var mots: List<MotPage> = emptyList()
    private var largeurReference = 0

    var inverse: Boolean = true
        set(v) {
            if (field != v) { field = v; invalidate() }
        }

    private var gain = 2.3f
    private var pointNoir = -336.6f
    private var filtrePositif = matrice(false)
    private var filtreInverse = matrice(true)

    fun reglerContraste(g: Float, p: Float) {
        if (g == gain && p == pointNoir) return
        // Only the gain is limited to 0.5..12. Both filters are rebuilt because inverse can change
        // later without this call.
        gain = g.coerceIn(0.5f, 12f); pointNoir = p
        filtrePositif = matrice(false); filtreInverse = matrice(true)
        invalidate()
    }

    private fun matrice(inv: Boolean) = ColorMatrixColorFilter(
        if (!inv) {
            // Grey level = 0.99 × gain × channel + pointNoir, limited to 0..255. With gain 2.3 and
            // pointNoir -336.6, white 255 gives 244 and grey 128 gives -45, shown as 0.
            val rr = 0.21f * gain; val rv = 0.71f * gain; val rb = 0.07f * gain
            floatArrayOf(
                rr,rv,rb,0f,pointNoir,
                rr,rv,rb,0f,pointNoir,
                rr,rv,rb,0f,pointNoir,
                0f,0f,0f,1f,0f)
        } else {
            val rr = 0.21f * gain; val rv = 0.71f * gain; val rb = 0.07f * gain
            // Negated weights with an offset of 255 - pointNoir give 255 minus the positive
            // result. With the same values, white 255 gives 11. Blue stays 0, so the ink is yellow.
            floatArrayOf(
                -rr,-rv,-rb,0f,255f - pointNoir,
                -rr,-rv,-rb,0f,255f - pointNoir,
                    0f,   0f,   0f,0f,0f,
                    0f,   0f,   0f,1f,0f)
        }
    )

    fun definir(b: Bitmap?, m: List<MotPage>, reference: Int) {
        // The view owns the bitmap: the previous one is recycled here, so it must not be drawn
        // elsewhere once replaced.
        image?.recycle()
        image = b
        mots = m
        largeurReference = reference
        surlignes = emptyList()
        decalageY = 0f
        // Cancelled so that a glide started for the old page does not move the new one.
        animation?.cancel()
        invalidate()
    }

    private var surlignes: List<Int> = emptyList()
    private var decalageY = 0f

    /** Glissade en cours vers un nouveau décalage vertical. */
    private var animation: ValueAnimator? = null

    private val peinture = Paint(Paint.FILTER_BITMAP_FLAG)
    private val fondSurligne = Paint().apply {
        style = Paint.Style.FILL }
    private val fondLigne = Paint().apply {
        style = Paint.Style.FILL }
    private val traitSurligne = Paint().apply {
        style = Paint.Style.STROKE; strokeWidth = 3f; isAntiAlias = true }

    private fun echelle(): Float =
        image?.let { width.toFloat() / it.width } ?: 1f

    private fun maxY(): Float {
        val img = image ?: return 0f
        // This is 0 when the scaled page fits inside the view.
        return max(0f, img.height * echelle() - height)
    }

    /** Fait défiler jusqu'à la position relative r (0 en haut, 1 en bas). */
    fun suivre(r: Float) {
        val cible = r.coerceIn(0f, 1f) * maxY()
        // Within 2 px no animation starts, so repeated calls do not restart the glide.
        if (abs(cible - decalageY) < 2f) return      // déjà là
        aller(cible)
    }

    fun surligner(indices: List<Int>) {
        if (indices == surlignes) return
        surlignes = indices
        // amène le premier mot surligné vers le tiers haut de l'écran,
        // sauf si le déplacement serait minime
        indices.firstOrNull()?.let { premier ->
            mots.getOrNull(premier)?.let { mot ->
                val haut = rectMot(mot)
                // Puts the word top 35 % of the height below the screen top. For a 2000 px view
                // and a word at 1500, the target is 800. It moves only if the distance is at least
                // 60 % of the word height.
                val cible = (haut.top - height * 0.35f).coerceIn(0f, maxY())
                if (abs(cible - decalageY) >= haut.height() * 0.6f) aller(cible)
            }
        }
        invalidate()
    }

    private fun aller(cible: Float) {
        // Starts from the current offset, even during a glide. The previous animator is cancelled,
        // so only one writes decalageY.
        val depart = decalageY
        animation?.cancel()
        animation = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 250
            addUpdateListener {
                val f = it.animatedValue as Float
                decalageY = depart + (cible - depart) * f
                invalidate()
            }
            start()
        }
    }

    /** Le mot ramené à la taille affichée, sans le défilement. */
    private fun rectMot(m: MotPage): RectF {
        val img = image ?: return RectF()
        // Converts reference-width pixels to bitmap pixels, then to view pixels. Reference 1000,
        // bitmap 2000 and view 1080 give 1.08. A reference of 0 means the words are already in
        // bitmap pixels.
        val e = echelle() * (if (largeurReference > 0)
            img.width.toFloat() / largeurReference else 1f)
        return RectF(m.x0 * e, m.y0 * e, m.x1 * e, m.y1 * e)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(if (inverse) Color.BLACK else Color.WHITE)
        val img = image ?: return
        val e = echelle()
        canvas.save()
        canvas.translate(0f, -decalageY)               // défile, ne serre pas
        // Only the bitmap is scaled here. rectMot already includes the scale, but the highlights
        // still follow the scroll translation.
        canvas.save(); canvas.scale(e, e)
        peinture.colorFilter = if (inverse) filtreInverse else filtrePositif
        canvas.drawBitmap(img, 0f, 0f, peinture)
        canvas.restore()
        if (surlignes.isNotEmpty()) {
            // la ligne entière d'abord : on voit d'un coup où l'on est...
            mots.getOrNull(surlignes.first())?.ligne?.takeIf { it >= 0 }?.let { num ->
                val ligne = mots.filter { it.ligne == num }
                if (ligne.isNotEmpty()) {
                    val bande = RectF(rectMot(ligne.first()))
                    for (m in ligne) bande.union(rectMot(m))
                    bande.inset(-8f, -6f)
                    fondLigne.color = if (inverse) 0x2EFFFFFF else 0x1A000000
                    canvas.drawRect(bande, fondLigne)
                }
            }
            // ... puis les mots surlignés
            fondSurligne.color = if (inverse) 0x5500BFFF else 0x55FFD600
            traitSurligne.color = if (inverse) 0xFF00FFFF.toInt() else 0xFF1565C0.toInt()
            for (i in surlignes) {
                val mot = mots.getOrNull(i) ?: continue
                val r = rectMot(mot).apply { inset(-3f, -3f) }
                canvas.drawRect(r, fondSurligne)
                canvas.drawRect(r, traitSurligne)
            }
        }
        canvas.restore()
    }
}
