package org.belvinex.ocr

import android.graphics.Bitmap
import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Correction de l'échelle du texte sur un scan : on mesure, mot à mot, le rapport entre
 * la largeur réelle d'un mot et ce que sa longueur en caractères laisse prévoir (les mots
 * contenant des chiffres sont écartés des mesures). Un polynôme de degré deux est ajusté
 * en x, un autre de degré un (sur l'écartement des lignes) en y. L'image est alors
 * redressée selon le champ inverse : ce qui était mesuré trop large est resserré,
 * l'étroit élargi. Les boîtes de mots sont recalculées dans le même repère. Refus NET :
 * si la mesure est trop pauvre ou si la variation estimée est insignifiante (étendue
 * < 0,03), rien n'est touché.
 */
object EchelleTexte {

    class Resultat(val bitmap: Bitmap, val mots: Map<String, List<AplatissementPage.MotImage>>, val detail: String)

    // largeurs d'avance (milliers d'em) des caractères fréquents ; 500 pour les autres
    private val chasse = HashMap<Char, Int>().apply {
        val bas = "abcdefghijklmnopqrstuvwxyz"
        val largeursBas = intArrayOf(444, 500, 444, 500, 444, 333, 500, 500, 278, 278, 500, 278,
            778, 500, 500, 500, 500, 333, 389, 278, 500, 500, 722, 500, 500, 444)
        for (i in bas.indices) this[bas[i]] = largeursBas[i]
        val haut = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val largeursHaut = intArrayOf(722, 667, 667, 722, 611, 556, 722, 722, 333, 389,
            722, 611, 889, 722, 722, 556, 722, 667, 556, 611, 722, 722, 944, 722, 722, 611)
        for (i in haut.indices) this[haut[i]] = largeursHaut[i]
        this['\''] = 333; this['’'] = 333; this[','] = 250; this['.'] = 250; this[';'] = 278
        this[':'] = 278; this['!'] = 333; this['?'] = 444; this['-'] = 333; this['«'] = 500
        this['»'] = 500; this['—'] = 1000; this['('] = 333; this[')'] = 333; this['œ'] = 722; this['æ'] = 667
    }

    /**
     * For example, "chat" gives 444 + 500 + 444 + 278 = 1666.
     */
    private fun largeurPrevue(t: String): Int {
        var s = 0
        for (ch in t) {
            // la lettre nue (sans accent) pour le tarif
            val base = Normalizer.normalize(ch.toString(), Normalizer.Form.NFD)[0]
            s += chasse[base] ?: 500
        }
        return s
    }

    /** Ajustement polynomial par moindres carrés (degré donné), avec rejet itératif des points aberrants. */
    private fun ajuster(x: DoubleArray, y: DoubleArray, deg: Int): DoubleArray? {
        // The fit needs at least three points more than the number of coefficients.
        if (x.size < deg + 4) return null
        var coefs: DoubleArray? = null
        var masque = BooleanArray(x.size) { true }
        repeat(4) {
            val n = deg + 1
            val a = Array(n) { DoubleArray(n) }
            val b = DoubleArray(n)
            for (i in x.indices) if (masque[i]) {
                val v = DoubleArray(n)
                var p = 1.0
                for (k in 0 until n) { v[k] = p; p *= x[i] }
                for (r in 0 until n) { b[r] += v[r] * y[i]; for (c in 0 until n) a[r][c] += v[r] * v[c] }
            }
            // If the system is singular, the previous pass's coefficients are returned. On the
            // first pass that means null.
            coefs = resoudre(a, b) ?: return coefs
            val c = coefs!!
            val residus = DoubleArray(x.size) { y[it] - eval(c, x[it]) }
            val absRes = x.indices.filter { masque[it] }.map { kotlin.math.abs(residus[it]) }.sorted()
            val med = absRes[absRes.size / 2]
            // A point is kept if its residual is under three times the median absolute residual of
            // the points currently kept. Every point is re-tested, so a point rejected earlier can
            // come back.
            val nouveau = BooleanArray(x.size) { abs(residus[it]) < 3 * med + 1e-9 }
            // The new mask is used only if it keeps at least deg + 4 points. Otherwise the
            // previous mask stays for the next pass.
            if (nouveau.count { it } >= deg + 4) masque = nouveau
        }
        return coefs
    }

    private fun eval(c: DoubleArray, x: Double): Double {
        var s = 0.0; var p = 1.0
        for (k in c) { s += k * p; p *= x }
        return s
    }

    /**
     * This is Gauss–Jordan elimination with partial pivoting. It returns null when the best pivot
     * is below 1e-12.
     */
    private fun resoudre(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val n = b.size
        val m = Array(n) { r -> DoubleArray(n + 1) { c -> if (c < n) a[r][c] else b[r] } }
        for (col in 0 until n) {
            var piv = col
            for (r in col + 1 until n) if (kotlin.math.abs(m[r][col]) > kotlin.math.abs(m[piv][col])) piv = r
            if (kotlin.math.abs(m[piv][col]) < 1e-12) return null
            val t = m[piv]; m[piv] = m[col]; m[col] = t
            for (r in 0 until n) if (r != col) {
                val f = m[r][col] / m[col][col]
                for (c in col..n) m[r][c] -= f * m[col][c]
            }
        }
        return DoubleArray(n) { m[it][n] / m[it][it] }
    }

    /**
     * Carte de position : pour chaque position v de la sortie redressée, la position
     * source u (interpolation linéaire d'une grille de cumuls). Renvoie aussi les cumuls,
     * qui donnent la position de sortie de chaque position source.
     */
    private fun axe(n: Int, s: (Double) -> Double): Pair<DoubleArray, DoubleArray> {
        val cum = DoubleArray(n)
        var acc = 0.0
        // Each source pixel gets a width of 1 / scale, with the scale clamped to 0.7–1.4. A region
        // measured too wide therefore takes less than one output pixel.
        for (i in 0 until n) { cum[i] = acc; acc += 1.0 / s(i.toDouble()).coerceIn(0.7, 1.4) }
        // The cumulative sum is rescaled so that cum[n - 1] = n - 1, which keeps the output the
        // same size. For n = 3 and s = 0.8 everywhere, each step is 1.25, giving cum = [0, 1.25,
        // 2.5]; the factor 2 / 2.5 brings it back to [0, 1, 2].
        val etire = if (acc > 0) (n - 1).toDouble() / cum[n - 1].coerceAtLeast(1e-9) else 1.0
        for (i in 0 until n) cum[i] *= etire
        // inverse : v -> u, par balayage croissant
        val u = DoubleArray(n)
        var j = 0
        for (v in 0 until n) {
            // j stops at n - 2 so that j + 1 stays a valid index. Because cum only increases, j
            // never needs to move back.
            while (j < n - 2 && cum[j + 1] < v) j++
            val span = cum[j + 1] - cum[j]
            u[v] = if (span > 0) j + ((v - cum[j]) / span).coerceIn(0.0, 1.0) else j.toDouble()
        }
        return u to cum
    }

    fun corriger(image: Bitmap, mots: Map<String, List<AplatissementPage.MotImage>>): Resultat? {
        val t0 = System.currentTimeMillis()
        val w = image.width; val h = image.height
        if (w < 50 || h < 50) return null

        // 1. relevés : mot à mot, la largeur mesurée sur celle que la longueur prévoit
        val xs = ArrayList<Double>(); val ratios = ArrayList<Double>()
        for (liste in mots.values) for (m in liste) {
            val t = m.t.trim()
            // mots pleins : au moins quatre caractères, aucun chiffre, au plus un
            // caractère qui ne soit pas une lettre
            if (t.length < 4 || t.any { it.isDigit() }) continue
            if (t.count { it.isLetter() } < t.length - 1) continue
            val larg = m.x1 - m.x0
            if (larg <= 4) continue
            xs.add((m.x0 + m.x1) / 2.0)
            ratios.add(larg.toDouble() / largeurPrevue(t))
        }
        if (xs.size < 60) return null
        val med = ratios.sorted()[ratios.size / 2]
        val xmin = xs.min(); val xmax = xs.max()
        // Positions are mapped onto [-1, 1]. The max(1.0, …) avoids a division by zero when every
        // word has the same centre.
        val xNorm = { x: Double -> ((x - xmin) / max(1.0, xmax - xmin)) * 2.0 - 1.0 }
        val xArr = DoubleArray(xs.size) { xNorm(xs[it]) }
        // Dividing by the median ratio puts a typical word at a scale of 1.
        val rArr = DoubleArray(ratios.size) { ratios[it] / med }
        val coefX = ajuster(xArr, rArr, 2)

        // interligne : écartement entre lignes voisines (lignes d'au moins trois mots,
        // position d'une ligne = médiane des bas de ses mots)
        val parLigne = mots.values.filter { it.size >= 3 }
        // Each list is treated as one line, placed at the median bottom edge of its words.
        val ypos = parLigne.map { l -> l.map { it.y1 }.sorted()[l.size / 2].toDouble() }.sorted()
        var coefY: DoubleArray? = null
        var ynMin = 0.0; var ynMax = 1.0
        if (ypos.size >= 8) {
            val ecart = (1 until ypos.size).map { ypos[it] - ypos[it - 1] }
            val medE = ecart.sorted()[ecart.size / 2]
            // Only gaps between 0.6 and 1.5 times the median gap are kept. This drops paragraph
            // breaks and lines that were merged or split.
            val valides = ecart.indices.filter { ecart[it] > 0.6 * medE && ecart[it] < 1.5 * medE }
            if (valides.size >= 6) {
                val yc = valides.map { (ypos[it + 1] + ypos[it]) / 2.0 }
                val yr = valides.map { ecart[it] / medE }
                ynMin = yc.min(); ynMax = yc.max()
                val ynArr = DoubleArray(yc.size) { ((yc[it] - ynMin) / max(1.0, ynMax - ynMin)) * 2.0 - 1.0 }
                coefY = ajuster(ynArr, DoubleArray(yr.size) { yr[it] }, 1)
            }
        }

        // 2. décision par l'étendue de chaque champ mesuré, axe par axe
        fun sx(x: Double): Double = coefX?.let { eval(it, xNorm(x.coerceIn(xmin, xmax))) } ?: 1.0
        fun sy(y: Double): Double = coefY?.let { eval(it, ((y.coerceIn(ynMin, ynMax) - ynMin) / max(1.0, ynMax - ynMin)) * 2.0 - 1.0) } ?: 1.0
        // The span of the fitted scale is sampled at 21 evenly spaced points across the measured
        // range.
        val contrasteX = (0..20).map { sx(xmin + (xmax - xmin) * it / 20.0) }.let { it.max() - it.min() }
        val contrasteY = (0..20).map { sy(ynMin + (ynMax - ynMin) * it / 20.0) }.let { it.max() - it.min() }
        val redressX = coefX != null && contrasteX >= 0.03
        val redressY = coefY != null && contrasteY >= 0.03
        // An axis is corrected only if a fit exists and its span is at least 0.03.
        if (!redressX && !redressY) return null

        // 3. cartes de position source par axe (axe intact s'il n'est pas redressé)
        val (xu, xcum) = if (redressX) axe(w) { sx(it) } else DoubleArray(w) { it.toDouble() } to DoubleArray(w) { it.toDouble() }
        val (yu, ycum) = if (redressY) axe(h) { sy(it) } else DoubleArray(h) { it.toDouble() } to DoubleArray(h) { it.toDouble() }

        val src = IntArray(w * h).also { image.getPixels(it, 0, w, 0, 0, w, h) }
        val dst = IntArray(w * h)
        val colU = IntArray(w)
        val colT = FloatArray(w)
        for (xv in 0 until w) {
            // The upper bound keeps u.toInt() at most w - 2, so the right neighbour ua + 1 is
            // always inside the row.
            val u = xu[xv].coerceIn(0.0, w - 1.001)
            colU[xv] = u.toInt(); colT[xv] = (u - colU[xv]).toFloat()
        }
        for (yv in 0 until h) {
            val uy = yu[yv].coerceIn(0.0, h - 1.001)
            val ya = uy.toInt(); val ty = (uy - ya).toFloat()
            val ra = ya * w; val rb = min(h - 1, ya + 1) * w
            for (xv in 0 until w) {
                val ua = colU[xv]; val ub = min(w - 1, ua + 1); val tx = colT[xv]
                // niveau de gris pris sur l'octet bas (canal bleu) de chaque pixel
                val p00 = src[ra + ua] and 0xFF; val p01 = src[ra + ub] and 0xFF
                val p10 = src[rb + ua] and 0xFF; val p11 = src[rb + ub] and 0xFF
                val g = ((p00 * (1 - tx) + p01 * tx) * (1 - ty) +
                        (p10 * (1 - tx) + p11 * tx) * ty).toInt().coerceIn(0, 255)
                dst[yv * w + xv] = (0xFF shl 24) or (g shl 16) or (g shl 8) or g
            }
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(dst, 0, w, 0, 0, w, h)

        // 4. les boîtes de mots dans le repère redressé (inverse approché par les cumuls)
        fun vx(x: Int) = xcum[x.coerceIn(0, w - 1)].toInt()
        fun vy(y: Int) = ycum[y.coerceIn(0, h - 1)].toInt()
        val motsOut = mots.mapValues { (_, liste) ->
            liste.map { m ->
                AplatissementPage.MotImage(m.t, vx(m.x0), vy(m.y0), vx(m.x1), vy(m.y1))
            }
        }

        val cx = (0..20).map { sx(xmin + (xmax - xmin) * it / 20.0) }
        val cy = (0..20).map { sy(ynMin + (ynMax - ynMin) * it / 20.0) }
        val detail = "echelle : largeur ${if (redressX) "%.2f-%.2f".format(cx.min(), cx.max()) else "laissee"}, " +
                "interligne ${if (redressY) "%.2f-%.2f".format(cy.min(), cy.max()) else "laisse"} " +
                "(${xs.size} mots, ${System.currentTimeMillis() - t0} ms)"
        return Resultat(out, motsOut, detail)
    }
}
