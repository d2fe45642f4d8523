package org.belvinex.ocr

import android.graphics.Bitmap

/**
 * Aplatissement d'une page : les mots placés sur l'image présentée, le résultat d'une
 * présentation, les rangs de texte et le masque du papier d'une photo.
 */
object AplatissementPage {

    /** Un mot sur l'image présentée : son texte et sa boîte (clés JSON t, x0, y0, x1, y1). */
    data class MotImage(val t: String, val x0: Int, val y0: Int, val x1: Int, val y1: Int)

    /** Page présentée : l'image, le nombre de rails suivis, le détail et les mots par ligne. */
    class Resultat(
        val bitmap: Bitmap,
        val rails: Int,
        val detail: String,
        val mots: Map<String, List<MotImage>>,
    )

    /** Un rang de texte de [x0] à [x1], dont l'ordonnée suit y = a + b x + c x². */
    class Rang(val x0: Float, val x1: Float, private val a: Float, private val b: Float, private val c: Float = 0f) {
        fun y(x: Float): Float = a + b * x + c * x * x
    }

    /** Masque du papier : vrai pour chaque case de la grille jugée papier. */
    class Papier(val papier: BooleanArray, val seuil: Int, val part: Float)

    /**
     * Le papier d'une grille [l] x [h] de canaux rouge, vert, bleu (0..255) : les cases
     * claires et peu colorées, au-dessus du seuil d'Otsu des luminances, nettoyées par une
     * ouverture (érosion puis dilatation) de rayon [rayon]. Null, avec la raison, si le
     * papier couvre moins de [partMin] de la grille, ou s'il est trop sombre (« sombre »).
     */
    fun papierDepuisCanaux(
        l: Int, h: Int, r: IntArray, g: IntArray, b: IntArray, rayon: Int, partMin: Float,
    ): Pair<Papier?, String> {
        val n = l * h
        if (n <= 0) return null to "grille vide"
        val lum = IntArray(n) { (r[it] * 299 + g[it] * 587 + b[it] * 114) / 1000 }
        val seuil = otsu(lum)
        if (seuil < 60) return null to "image sombre (seuil $seuil)"
        var masque = BooleanArray(n) {
            val mx = maxOf(r[it], g[it], b[it]); val mn = minOf(r[it], g[it], b[it])
            lum[it] > seuil && mx - mn <= 40 + mx / 4
        }
        if (rayon > 0) masque = dilater(eroder(masque, l, h, rayon), l, h, rayon)
        val part = masque.count { it }.toFloat() / n
        if (part < partMin) return null to "papier insuffisant (${"%.0f".format(part * 100)} %, seuil $seuil)"
        return Papier(masque, seuil, part) to "papier ${"%.0f".format(part * 100)} % (seuil $seuil)"
    }

    /** Seuil d'Otsu d'un tableau de luminances 0..255. */
    internal fun otsu(lum: IntArray): Int {
        val histo = IntArray(256)
        for (v in lum) histo[v.coerceIn(0, 255)]++
        val total = lum.size.toDouble()
        val somme = (0..255).sumOf { it.toDouble() * histo[it] }
        var sommeFond = 0.0; var poidsFond = 0.0; var meilleur = 0.0; var seuil = 127
        for (t in 0..255) {
            poidsFond += histo[t]
            if (poidsFond == 0.0) continue
            val poidsAvant = total - poidsFond
            if (poidsAvant == 0.0) break
            sommeFond += t.toDouble() * histo[t]
            val m0 = sommeFond / poidsFond
            val m1 = (somme - sommeFond) / poidsAvant
            val entre = poidsFond * poidsAvant * (m0 - m1) * (m0 - m1)
            if (entre > meilleur) { meilleur = entre; seuil = t }
        }
        return seuil
    }

    private fun eroder(m: BooleanArray, l: Int, h: Int, r: Int) = voisinage(m, l, h, r, true)
    private fun dilater(m: BooleanArray, l: Int, h: Int, r: Int) = voisinage(m, l, h, r, false)

    /** Érosion (tous les voisins à vrai) ou dilatation (un voisin à vrai) de rayon [r]. */
    private fun voisinage(m: BooleanArray, l: Int, h: Int, r: Int, tous: Boolean): BooleanArray =
        BooleanArray(l * h) { i ->
            val x = i % l; val y = i / l
            var res = tous
            loop@ for (yy in maxOf(0, y - r)..minOf(h - 1, y + r)) for (xx in maxOf(0, x - r)..minOf(l - 1, x + r)) {
                if (m[yy * l + xx] != tous) { res = !tous; break@loop }
            }
            res
        }
}
