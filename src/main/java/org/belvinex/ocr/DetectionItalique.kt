package org.belvinex.ocr

import android.graphics.Bitmap
import com.google.mlkit.vision.text.Text
import kotlin.math.atan
import kotlin.math.tan

/**
 * Détection d'écriture *italique* par analyse géométrique des lettres,
 * au niveau des lignes et des **mots**.
 *
 * Cette heuristique peut être fausse.
 *
 * Principe : sur un binarisé de la lettre ou du mot, on lit un angle via 2 signaux :
 *  - « m1 » : pente du fût vertical des lettres (l, b, h, k, I, L, d), médiane sur les glyphes ;
 *  - « m2 » : angle de cisaillement du mot, obtenu par profil de projection.
 * Les deux signaux sont comparés à leur médiane sur toute l'image.
 */
object DetectionItalique {

    /** Verdict d'italique sur une ligne. */
    data class Verdict(
        /** la ligne entière est jugée italique */
        val ligneEntiere: Boolean,
        /** index (dans [Text.Line.elements]) des mots italiques
         *  (vide si la ligne entière est italique) */
        val motsItaliques: List<Int>,
        /** détail lisible, ex. ` ITAL[mots="…"]` (vide si aucune italique) */
        val detail: String
    ) {
        /** la ligne contient au moins un élément (ligne entière ou mot) italique. */
        val italique: Boolean get() = ligneEntiere || motsItaliques.isNotEmpty()
    }

    /** Seuil (m2 relatif, en degrés) au-dessus duquel une **ligne** est jugée entièrement italique. */
    const val SEUIL_LIGNE = 6.0f
    /** Seuil (m2 relatif, en degrés) à partir duquel un mot est candidat italique. */
    const val SEUIL_MOT = 8.0f
    /** Seuil (m1 relatif, en degrés) : un mot dont le m1 est mesuré doit l'atteindre pour être italique. */
    const val SEUIL_CONFIRM_M1 = 3.0f
    /** Nb. minimal de lettres pour qu'un mot SEUL en italique soit pris en compte (rejette les morceaux de mot). */
    const val LETTRES_MOT_SEUL = 6

    // Angles candidats testés (pas de 2°), de −16° à +24°.
    private val ANGLES: List<Float> = (-8..12).map { it * 2.0f }

    // Lettres dont le trait vertical est à gauche / à droite.
    private val FUT_GAUCHE = setOf("l", "b", "h", "k", "I", "L")
    private val FUT_DROIT = setOf("d")

    // Seuil de mesure (en pixels).
    private const val HAUTEUR_MIN = 20   // glyphe trop petit → ignoré

    private class Mot(
        val texte: String,
        val m1: Float?,   // médiane des pentes de fût (°)
        val n1: Int,      // nb. de fûts mesurés
        val m2: Float?    // angle de cisaillement (°)
    )

    /**
     * Analyse l'italique de CHAQUE ligne de l'image.
     *
     * Un mot est déclaré italique si son m2 relatif ≥ [SEUIL_MOT] **et** si son m1
     * relatif, quand il est mesuré sur au moins deux fûts, ≥ [SEUIL_CONFIRM_M1].
     *
     * @param bitmap image source déjà chargée
     * @param lignesTriees les lignes du résultat OCR
     * @return map clé de ligne (cf. [MesureCasse.cle]) → [Verdict] pour chaque ligne,
     *         vide si aucun m2 n'est mesurable
     */
    fun analyser(bitmap: Bitmap, lignesTriees: List<Text.Line>): Map<String, Verdict> {
        val lignesMots = lignesTriees.map { ligne ->
            ligne.elements.map { el ->
                val m1Glyphes = el.symbols.mapNotNull { angleFut(bitmap, it) }
                Mot(el.text, mediane(m1Glyphes), m1Glyphes.size, angleCisaillement(bitmap, el))
            }
        }

        val tous = lignesMots.flatten()
        // m1 médian toutes lignes confondues (référence).
        val m1Med = mediane(tous.filter { it.n1 >= 1 }.mapNotNull { it.m1 })

        // m2 médian toutes lignes (référence).
        val m2Med = mediane(tous.mapNotNull { it.m2 })
        /**
         * With no measurable m2 there is no reference, so no line gets any verdict.
         */
        if (m2Med == null) return emptyMap()

        // m2 relatif à la médiane de l'image.
        fun r2(mot: Mot): Float? = mot.m2?.let { it - m2Med }

        // m1 relatif à la médiane de l'image, si au moins deux fûts ont été mesurés.
        fun r1(mot: Mot): Float? =
            if (mot.m1 != null && m1Med != null && mot.n1 >= 2) mot.m1 - m1Med else null

        fun lettres(mot: Mot): Int = mot.texte.count { it.isLetter() }
        // Un mot est-il ITALIQUE ?
        fun estMotIt(mot: Mot): Boolean {
            val v3 = r2(mot) ?: return false
            val va = r1(mot)
            if (v3 < SEUIL_MOT) return false
            // A missing m1 never vetoes; only a measured one below the threshold does.
            return va == null || va >= SEUIL_CONFIRM_M1
        }

        val verdicts = HashMap<String, Verdict>()
        lignesTriees.forEachIndexed { i, ligne ->
            val mots = lignesMots[i]
            // ligne ENTIÈRE italique : médiane des m2 ≥ SEUIL_LIGNE sur au moins deux mots,
            // ou mot unique italique d'au moins LETTRES_MOT_SEUL lettres.
            val v2Med = mediane(mots.mapNotNull { r2(it) })
            // The median rule needs at least two words with a measured m2.
            val ligneEntiere = (v2Med != null && v2Med >= SEUIL_LIGNE && mots.mapNotNull { r2(it) }.size >= 2)
                || (mots.size == 1 && estMotIt(mots[0]) && lettres(mots[0]) >= LETTRES_MOT_SEUL)
            // mots ITALIQUES : groupes consécutifs fermés par un mot non italique.
            // Un groupe ne comptant qu'un seul mot italique n'est retenu que si ce mot
            // a au moins LETTRES_MOT_SEUL lettres (rejette les morceaux de mot).
            val idxIt = mutableListOf<Int>()
            if (!ligneEntiere) {
                val grpCourant = mutableListOf<Int>()
                val grpAttente = mutableListOf<Int>()
                fun fermer() {
                    val fiables = grpCourant.filter { estMotIt(mots[it]) }
                    if (fiables.size >= 2 || (fiables.size == 1 && lettres(mots[fiables[0]]) >= LETTRES_MOT_SEUL)) {
                        idxIt.addAll(grpCourant)
                    }
                    grpCourant.clear(); grpAttente.clear()
                }
                mots.forEachIndexed { idx, m ->
                    // Un mot non mesurable (r2 null) au sein d'un groupe reste en attente ;
                    // il n'est ajouté au groupe que si un mot italique le suit.
                    if (estMotIt(m)) {
                        // Pending unmeasured words join the group and the result, but never count
                        // toward fiables.
                        grpCourant.addAll(grpAttente); grpAttente.clear(); grpCourant.add(idx)
                    } else if (r2(m) == null && grpCourant.isNotEmpty()) {
                        grpAttente.add(idx)
                    } else {
                        fermer()
                    }
                }
                // Flushes the last group of the line; pending words after the last italic word are
                // dropped.
                fermer()
            }

            val detail = if (ligneEntiere || idxIt.isNotEmpty()) {
                val texte = if (ligneEntiere) {
                    "ligne m2=${"%.0f".format(v2Med ?: 0f)}"
                } else {
                    "mots=\"${idxIt.joinToString(" ") { mots[it].texte }.take(40)}\""
                }
                " ITAL[$texte]"
            } else {
                ""
            }
            // Lines with the same key overwrite each other; the later one wins.
            verdicts[MesureCasse.cle(ligne)] = Verdict(ligneEntiere, idxIt, detail)
        }
        return verdicts
    }

    // ─── Géométrie ────────────────────────────────────────────────

    private fun mediane(v: List<Float>): Float? =
        if (v.isEmpty()) null else v.sorted()[v.size / 2]

    /**
     * Binarise le rectangle [x, y, w, h] de l'image (luminance, seuil = milieu des extrêmes),
     * ou null si le rectangle sort de l'image ou manque de contraste.
     */
    private fun binariser(image: Bitmap, x: Int, y: Int, w: Int, h: Int): BooleanArray? {
        // The box must lie entirely inside the bitmap; OCR boxes that cross an edge give null.
        if (w < 2 || h < 2 || x < 0 || y < 0 || x + w > image.width || y + h > image.height) return null
        return try {
            val pix = IntArray(w * h)
            image.getPixels(pix, 0, w, x, y, w, h)
            val lum = FloatArray(w * h)
            var mn = 255f; var mx = 0f
            for (i in pix.indices) {
                val p = pix[i]
                // Rec. 601 luma weights on RGB; alpha is ignored.
                val v = ((p shr 16) and 0xFF) * 0.299f + ((p shr 8) and 0xFF) * 0.587f + (p and 0xFF) * 0.114f
                lum[i] = v
                if (v < mn) mn = v
                if (v > mx) mx = v
            }
            // A spread under 25 luminance levels is treated as blank, since a mid-point threshold
            // there would only split noise.
            if (mx - mn < 25f) return null
            val seuil = (mn + mx) / 2f
            BooleanArray(w * h) { lum[it] < seuil }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Pente (°) du fût vertical d'un symbole OCR (régression du bord du fût
     * sur les rangées de 20 % à 80 % de la hauteur), ou null si non mesurable.
     */
    private fun angleFut(image: Bitmap, sym: Text.Symbol): Float? {
        val gauche = sym.text in FUT_GAUCHE
        val droit = sym.text in FUT_DROIT
        if (!gauche && !droit) return null
        val box = sym.boundingBox ?: return null
        val w = box.width(); val h = box.height()
        if (h < HAUTEUR_MIN) return null
        val masque = binariser(image, box.left, box.top, w, h) ?: return null

        val ys = ArrayList<Float>(); val xs = ArrayList<Float>()
        // Only the middle 60% of the height is used, away from the glyph's top and bottom. For h =
        // 40, rows 8 to 31.
        val rMin = (h * 0.2f).toInt(); val rMax = (h * 0.8f).toInt()
        for (r in rMin until rMax) {
            var bord = -1
            if (gauche) {
                // 1er pixel noir depuis la gauche (fût à gauche)
                for (c in 0 until w) if (masque[r * w + c]) { bord = c; break }
            } else {
                // dernier pixel noir depuis la droite (lettre "d" : panse à gauche)
                for (c in w - 1 downTo 0) if (masque[r * w + c]) { bord = c; break }
            }
            if (bord < 0) continue
            ys += r.toFloat(); xs += bord.toFloat()
        }
        // The fit needs at least 6 rows where an edge was found.
        if (ys.size < 6) return null
        val meanY = ys.average().toFloat(); val meanX = xs.average().toFloat()
        var num = 0f; var den = 0f
        for (i in ys.indices) { num += (ys[i] - meanY) * (xs[i] - meanX); den += (ys[i] - meanY) * (ys[i] - meanY) }
        if (den <= 0f) return null
        // y grows downward, so a stroke leaning right has its edge x shrinking as y grows. The
        // negation makes that lean positive: an edge moving 1 px left per 5 rows down gives slope
        // −0.2, about +11.3°.
        return Math.toDegrees(-atan((num / den).toDouble())).toFloat()
    }

    /**
     * Angle de cisaillement d'un mot : l'angle candidat qui, une fois le mot
     * redressé, concentre le plus les pixels noirs en colonnes (somme des carrés
     * de l'histogramme des colonnes), ou null si non mesurable.
     */
    private fun angleCisaillement(image: Bitmap, mot: Text.Element): Float? {
        val box = mot.boundingBox ?: return null
        val w = box.width(); val h = box.height()
        // Words narrower than they are tall are skipped.
        if (h < HAUTEUR_MIN || w < h) return null
        val masque = binariser(image, box.left, box.top, w, h) ?: return null
        val cy = h / 2f
        val maxShift = (h * 0.5f).toInt() + 2
        var bestAngle: Float? = null
        var bestScore = -1.0
        for (deg in ANGLES) {
            val m = tan(Math.toRadians(deg.toDouble())).toFloat()
            val hist = IntArray(w + 2 * maxShift)
            for (r in 0 until h) {
                val ry = m * (r - cy)
                var c = 0
                while (c < w) {
                    if (masque[r * w + c]) {
                        // Rows are shifted by up to tan(24°)·h/2 ≈ 0.22·h, so the margin of h/2 +
                        // 2 on each side keeps every column in range. For h = 40, maxShift = 22
                        // and hist has w + 44 bins.
                        val b = ((c + ry).toInt()) + maxShift
                        if (b in hist.indices) hist[b]++
                    }
                    c++
                }
            }
            var score = 0.0
            // The sum of squares rewards concentration: 4 pixels in one column score 16, but
            // spread over 4 columns they score 4. The total pixel count is the same for every
            // angle.
            for (v in hist) score += v.toDouble() * v
            // Strict > keeps the first, most negative angle on ties. Since scores are ≥ 0 and
            // start at −1, any word that passes binarisation gets a non-null angle.
            if (score > bestScore) { bestScore = score; bestAngle = deg }
        }
        return bestAngle
    }
}
