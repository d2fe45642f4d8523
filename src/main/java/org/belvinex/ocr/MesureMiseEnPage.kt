package org.belvinex.ocr

import com.google.mlkit.vision.text.Text

/**
 * Mesure la mise en page des lignes OCR : a partir de la geometrie des lignes ML Kit regroupees
 * en rangs, calcule pour chaque rang le retrait, l'ecart droit, l'alignement, l'espace avant,
 * le debut de paragraphe, et recoud les cesures de fin de rang.
 */
object MesureMiseEnPage {

    /**
     * Mise en page mesuree d'une ligne, d'apres le rang auquel elle appartient.
     */
    data class Ligne(
        /** retrait gauche en fraction de la largeur de colonne */
        val retrait: Float,
        /** ecart droit en fraction de la largeur de colonne */
        val ecartDroit: Float,
        /** "gauche" "centre" "droite" "justifie" */
        val alignement: String,
        /** espace supplementaire avant le rang, en interlignes typiques (0 si normal) */
        val espaceAvant: Float,
        /** le rang commence un paragraphe */
        val debutParagraphe: Boolean,
        /** mot recousu a partir de la fin de ce rang et du debut du suivant, ou null sinon */
        val cesure: String?,
        /** le rang precedent s'acheve par une cesure reconciliee dans celui-ci */
        val suiteCesure: Boolean,
        /** nombre de lignes ML Kit formant le rang (1 pour les lignes qui ne l'ouvrent pas) */
        val fragments: Int = 1,
        /** la ligne n'est pas la premiere de son rang */
        val suiteRang: Boolean = false,
    ) {
        /**
         * Resume lisible de la mesure, pour le rapport.
         */
        val detail: String
            get() = if (suiteRang) "  +rang" + (if (cesure == null) "" else " CESURE=\"$cesure\"") +
                (if (suiteCesure) " (suite)" else "")
            else (if (debutParagraphe) "¶ " else "  ") +
                "ret=%.2f dr=%.2f ali=%s".format(retrait, ecartDroit, alignement) +
                (if (espaceAvant > 0f) " esp=%.1f".format(espaceAvant) else "") +
                (if (fragments > 1) " [$fragments morceaux]" else "") +
                (if (cesure == null) "" else " CESURE=\"$cesure\"") +
                if (suiteCesure) " (suite)" else ""
    }

    /** Nombre minimal de rangs pour mesurer la mise en page. */
    const val MIN_RANGS = 4

    /** Ecart droit a partir duquel le rang precedent est juge court (fin de paragraphe). */
    const val FIN_PARAGRAPHE = 0.1f

    /** Retrait en dessous duquel il est considere comme nul. */
    const val SEUIL_RETRAIT = 0.025f

    const val MARGE_CENTRE_MIN = 0.05f
    const val ECART_CENTRE_RELATIF = 0.15f
    const val ECART_CENTRE_MAX = 0.04f
    const val TOLERANCE_JUSTIF = 0.03f

    /** Retrait minimal d'un rang aligne a droite. */
    const val RETRAIT_DROITE_MIN = 0.10f

    /** Espace avant (en interlignes) a partir duquel une nouvelle section commence. */
    const val ESPACE_SECTION = 1.5f

    /** Part minimale des rangs d'un paragraphe touchant le bord droit pour le dire justifie. */
    const val PART_JUSTIFIEE = 0.6f

    /** Nombre de voisins consultes de chaque cote. */
    const val VOISINS_PAR_COTE = 5

    /** Caracteres de trait d'union possibles en fin de ligne. */
    private val TRAITS = setOf('-', '\u2010', '\u2011', '\u00AC')

    /** Mots qui gardent le trait d'union quand ils suivent une cesure. */
    private val SUFFIXES_TRAIT = setOf(
        "même", "mêmes", "ci", "là", "t", "il", "ils", "elle", "elles", "on", "ce"
    )

    /** Bords gauche et droit, centre vertical et hauteur d'une ligne ou d'un rang. */
    private class Geo(val gauche: Float, val droite: Float, val yc: Float, val h: Float)

    /** Centile (0.0 à 1.0) simple d'une liste de valeurs. */
    private fun centile(v: List<Float>, p: Float): Float? {
        if (v.isEmpty()) return null
        val s = v.sorted()
        // This is nearest rank on a sorted copy: five values at p = 0.3 give index round(1.2) = 1.
        return s[Math.round(p * (s.size - 1))]
    }

    /** Geometrie d'une ligne ML Kit d'apres ses quatre coins, a defaut son rectangle englobant. */
    private fun geo(l: Text.Line): Geo? {
        val c = l.cornerPoints
        if (c != null && c.size == 4) {
            // Height is the mean of the left and right edges, taken as an absolute value so it is
            // never negative.
            val h = ((c[3].y - c[0].y) + (c[2].y - c[1].y)) / 2f
            return Geo(
                (c[0].x + c[3].x) / 2f,
                (c[1].x + c[2].x) / 2f,
                c.sumOf { it.y } / 4f, kotlin.math.abs(h)
            )
        }
        val r = l.boundingBox ?: return null
        return Geo(r.left.toFloat(), r.right.toFloat(), r.exactCenterY(), r.height().toFloat())
    }

    /**
     * Si le rang a finit par un mot coupe d'un trait et que b commence par sa suite,
     * renvoie le mot recousu (avec ou sans trait d'union), sinon null.
     */
    private fun cesure(a: Text.Line, b: Text.Line): String? {
        val fin = a.text.trim().split("\\s+".toRegex()).lastOrNull() ?: return null
        var suite = b.text.trim().split("\\s+".toRegex()).firstOrNull() ?: return null
        if (fin.length < 3 || fin.last() !in TRAITS) return null
        val affixe = fin.dropLast(1)
        val finale = affixe.last()
        if (!finale.isLetter()) return null
        val debut = suite.firstOrNull()?.takeIf { it.isLetter() } ?: return null

        // Mot deja compose dont la derniere partie est tres courte : le trait est garde.
        var trait = affixe.any { it in TRAITS } && affixe.substringAfterLast('-').filter { it.isLetter() }.length <= 2
        val majuscule = affixe.firstOrNull { it.isLetter() }?.isUpperCase() == true
        if (!debut.isLowerCase()) {
            // When both sides are capitalised, as in "Jean-" followed by "Pierre", the hyphen is
            // kept.
            if (debut.isUpperCase() && majuscule) {
                trait = true
            } else {
                // Une majuscule parasite n'est acceptee que si le reste du mot et la fin du rang
                // sont en minuscules ; elle est alors ramenee en minuscule.
                if (!debut.isUpperCase()) return null
                val reste = suite.drop(1).filter { it.isLetter() }
                if (reste.isEmpty() || !reste.all { it.isLowerCase() } || !finale.isLowerCase()) return null
                suite = "${debut.lowercaseChar()}${suite.drop(1)}"
            }
        }

        // Trailing punctuation is ignored only for the suffix lookup and stays in the result:
        // "celle-" followed by "ci," gives "celle-ci,".
        val mot = suite.dropLastWhile { !it.isLetter() }.lowercase()
        return (if (mot in SUFFIXES_TRAIT || trait) "$affixe-" else affixe) + suite
    }

    /**
     * Mesure la mise en page de chaque ligne.
     *
     * @param lignesTriees les lignes renvoyees par ML Kit, triees.
     * @return cle de ligne (MesureCasse.cle) ↦ mise en page mesurée.
     */
    fun mesurer(lignesTriees: List<Text.Line>): Map<String, Ligne> {
        val g = lignesTriees.map { geo(it) }
        val h = g.mapNotNull { it?.h }.filter { it > 0 }
        val hTypique = centile(h, 0.5f) ?: 0f

        // Regroupement en rangs : une ligne rejoint le rang precedent si elle est a la meme
        // hauteur (a une demi-hauteur typique pres) sans le chevaucher horizontalement.
        val groupee = mutableListOf<MutableList<Int>>()
        for (i in lignesTriees.indices) {
            // Lines without geometry belong to no row and get no entry in the result.
            g[i] ?: continue
            val c = groupee.lastOrNull()
            // Only the last row is tested, so fragments of one row must be adjacent in
            // lignesTriees. A line joins that row when its centre is within half a typical height
            // of the row's mean centre and it overlaps no member horizontally. With hTypique at 0,
            // every line opens its own row.
            if (c == null || hTypique <= 0f ||
                kotlin.math.abs(g[i]!!.yc - c.map { g[it]!!.yc }.average()
                    .toFloat()) >= hTypique * 0.5f ||
                c.any { g[i]!!.gauche < g[it]!!.droite && g[it]!!.gauche < g[i]!!.droite }
            ) groupee.add(mutableListOf(i)) else c.add(i)
        }
        // Sorting by left edge makes first() the leftmost and last() the rightmost fragment, which
        // the hyphenation pass relies on.
        groupee.forEach { if (it.size > 1) it.sortBy { k -> g[k]!!.gauche } }
        // Géométrie des rangs ainsi formés.
        val comp = groupee.map {
            Geo(
                it.minOf { k -> g[k]!!.gauche }, it.maxOf { k -> g[k]!!.droite },
                it.map { k -> g[k]!!.yc }.average().toFloat(), it.maxOf { k -> g[k]!!.h }
            )
        }

        val n = groupee.size
        val ret = FloatArray(n)
        val droite = FloatArray(n)
        val esp = FloatArray(n)
        val ali = Array(n) { "gauche" }
        // Below MIN_RANGS every row keeps the defaults: no indent, no space before, "gauche", and
        // no paragraph start.
        val ok = (n >= MIN_RANGS)

        // Espace avant chaque rang, rapporte a l'interligne median des voisins,
        // arrondi au demi-interligne.
        for (i in 1 until n) {
            if (!ok) break
            // The range starts at 1 because each gap uses the row before it. The gap being
            // measured is excluded, and non-positive gaps are dropped.
            val inter = ((i - VOISINS_PAR_COTE).coerceAtLeast(1)..(i + VOISINS_PAR_COTE).coerceAtMost(n - 1))
                .filter { it != i }.map { comp[it].yc - comp[it - 1].yc }.filter { it > 0f }
            val typique = centile(inter, 0.5f)?.takeIf { it > 0f }
            if (typique != null) {
                val e = (comp[i].yc - comp[i - 1].yc) / typique - 1f
                // Example: with a typical gap of 20, a gap of 45 gives e = 1.25, rounded to 1.5,
                // which reaches ESPACE_SECTION. Anything under 0.3, negative values included,
                // counts as 0.
                esp[i] = if (e < 0.3f) 0f else Math.round(e * 2f) / 2f
            }
        }
        // Sections separees par un grand espace.
        val paragraphe = IntArray(n)
        for (i in 1 until n) paragraphe[i] = paragraphe[i - 1] + if (esp[i] >= ESPACE_SECTION) 1 else 0
        val taille = paragraphe.toList().groupingBy { it }.eachCount()

        // Colonne estimee sur les voisins (de la meme section si elle est assez longue) :
        // bord gauche au centile 30, bord droit au centile 70 ; retrait, ecart droit et alignement.
        for (i in 0 until n) {
            if (!ok) break
            // Neighbours are limited to the row's own section only when that section has at least
            // MIN_RANGS rows.
            val section = (taille[paragraphe[i]] ?: 0) >= MIN_RANGS
            val vois = ((i - VOISINS_PAR_COTE).coerceAtLeast(0)..(i + VOISINS_PAR_COTE).coerceAtMost(n - 1))
                .filter { it != i && (!section || paragraphe[it] == paragraphe[i]) }
            val c = vois.map { comp[it].gauche }
            val gauche = centile(c, 0.3f) ?: comp[i].gauche
            val d = vois.map { comp[it].droite }
            val haut = centile(d, 0.7f) ?: comp[i].droite
            // With no neighbours, both edges come from the row itself, which gives an indent and
            // right gap of 0. A column under one pixel falls back to the row's own width, at least
            // 1.
            val colonne = (haut - gauche).takeIf { it > 1f }
                ?: (comp[i].droite - comp[i].gauche).coerceAtLeast(1f)
            var module = (comp[i].gauche - gauche) / colonne
            if (Math.abs(module) < SEUIL_RETRAIT) module = 0f
            ret[i] = module
            droite[i] = (haut - comp[i].droite) / colonne
            ali[i] = when {
                // Example: an indent of 0.20 and a right gap of 0.22 differ by 0.02. That is
                // within max(0.04, 0.15 × 0.42 ≈ 0.063), so the row is centred.
                module >= MARGE_CENTRE_MIN && droite[i] >= MARGE_CENTRE_MIN &&
                        Math.abs(module - droite[i]) <= maxOf(
                    ECART_CENTRE_MAX, ECART_CENTRE_RELATIF * (module + droite[i])
                ) -> "centre"

                // A negative right gap, where the row extends past the column's edge, also counts
                // as touching it.
                droite[i] <= TOLERANCE_JUSTIF && module >= RETRAIT_DROITE_MIN -> "droite"
                else -> "gauche"
            }
        }
        // Debuts de paragraphe, puis justification des paragraphes alignes a gauche
        // dont la plupart des rangs (hors le dernier) touchent le bord droit.
        val anomalie = BooleanArray(n)
        if (ok) {
            for (i in 0 until n) {
                // Un rang aligne a gauche continue le paragraphe s'il suit un rang aligne a gauche,
                // sans nouveau retrait, sans espace avant et apres un rang plein.
                anomalie[i] = i == 0 || ali[i] != "gauche" || ali[i - 1] != "gauche" ||
                    !((ret[i] == 0f || ret[i] == ret[i - 1]) && !(esp[i] >= 0.5f) &&
                        !(droite[i - 1] >= FIN_PARAGRAPHE))
            }
            var i = 0
            while (i < n) {
                var f = i + 1
                while (f < n && !anomalie[f]) f++
                if (ali[i] == "gauche") {
                    // The paragraph's last row is left out of the count, so a one-row paragraph is
                    // never justified here. Example: five counted rows need at least three
                    // touching the edge.
                    val sect = (i until f - 1).toList()
                    if (sect.isNotEmpty() && sect.count { Math.abs(droite[it]) <= TOLERANCE_JUSTIF } >= sect.size * PART_JUSTIFIEE)
                        sect.forEach { ali[it] = "justifie" }

                    // Le dernier rang du dernier paragraphe est justifie s'il touche le bord droit.
                    if (f == n && Math.abs(droite[f - 1]) <= TOLERANCE_JUSTIF) ali[f - 1] = "justifie"
                }
                i = f
            }
        }

        // Resultat par ligne, puis cesures entre rangs consecutifs.
        val out = HashMap<String, Ligne>()
        for ((j, idxs) in groupee.withIndex()) for ((k, idx) in idxs.withIndex())
            out[MesureCasse.cle(lignesTriees[idx])] = Ligne(
                ret[j], droite[j], ali[j], esp[j], anomalie[j],
                null, false, if (k == 0) idxs.size else 1, k > 0
            )
        for (j in 0 until n - 1) {
            // Hyphenation joins the rightmost fragment of one row to the leftmost of the next, so
            // the mark may land on a "+rang" line.
            val a = lignesTriees[groupee[j].last()]
            val b = lignesTriees[groupee[j + 1].first()]
            cesure(a, b)?.let {
                val keyA = MesureCasse.cle(a)
                val keyB = MesureCasse.cle(b)
                out[keyA]?.let { v -> out[keyA] = v.copy(cesure = it) }
                out[keyB]?.let { v -> out[keyB] = v.copy(suiteCesure = true) }
            }
        }
        return out
    }

    /**
     * Rapport lisible des mesures, ligne par ligne.
     */
    fun rapport(titre: String, lignesTriees: List<Text.Line>, mesures: Map<String, Ligne>): String =
        buildString {
            append("\n== $titre : ${lignesTriees.size} lignes " +
                    "(retrait/ecart droit en fraction de colonne, esp en interlignes, ¶ = debut de paragraphe) ==\n")
            val composites = mesures.values.filter { !it.suiteRang }
            val par = composites.groupingBy { it.alignement }.eachCount()
            val nb = composites.size
            val paragraphes = composites.count { it.debutParagraphe }
            val cesures = mesures.values.count { it.cesure != null }
            append("   rangs : $nb ; paragraphes : $paragraphes ; alignements : $par ; cesures : $cesures\n")
            for ((i, l) in lignesTriees.withIndex()) {
                val m = mesures[MesureCasse.cle(l)]
                var signes = ""
                val t = l.text
                // Ligne finissant par un trait : on montre ses derniers elements et si aucune cesure n'a ete retenue.
                if (t.trimEnd().lastOrNull() in TRAITS)
                    signes += " elem=" + l.elements.takeLast(2).joinToString("|", "[", "]") { it.text } +
                        if (m?.cesure != null) "" else " TRAIT-SANS-CESURE"
                // Texts over 45 characters show only their first 20 and last 22 characters.
                val txt = if (t.length > 45) t.take(20) + " … " + t.takeLast(22) else t
                append("  L$i ${m?.detail ?: "-"} \"$txt\"$signes\n")
            }
        }
}
