package org.belvinex.ocr

import org.belvinex.db.PageEntity

/**
 * Repère les pages dont le texte mérite une relecture : numéro manquant ou
 * hors de la suite, texte trop court, ou contenu qui reprend une page voisine.
 */
object PagesDouteuses {

    /**
     * index is the position in the input list, not a page number.
     */
    data class Douteuse(val index: Int, val folio: Int?, val raisons: List<String>)

    private fun folio(p: PageEntity): Int? = p.confirmedPageNum ?: p.detectedPageNum

    /** Page déclarée blanche : pas de texte, ni image, ni mise en page. */
    fun blancheDeclaree(p: PageEntity): Boolean =
        p.bodyText.isBlank() && p.pageImagePath == null && p.layoutJson == null

    /**
     * Lowercased runs of letters longer than three characters, without duplicates.
     */
    private fun mots(t: String): Set<String> =
        t.lowercase().split(Regex("[^\\p{L}]+")).filter { it.length > 3 }.toSet()

    fun trouver(
        pages: List<PageEntity>,
        masquee: (PageEntity) -> Boolean = { false },
    ): List<Douteuse> {
        val sortie = mutableListOf<Douteuse>()
        val longueurs = pages.map { it.bodyText.length }
        val ensembles = pages.map { mots(it.bodyText) }

        for (i in pages.indices) {
            val p = pages[i]
            if (masquee(p)) continue
            // Skipped pages still act as neighbours for numbering, length and overlap.
            if (blancheDeclaree(p)) continue
            val raisons = mutableListOf<String>()
            val fol = folio(p)

            // 1. aucun numéro de page, ni confirmé ni détecté.
            if (fol == null && p.bodyText.isNotBlank()) {
                raisons += "sans numéro"
            } else if (fol != null) {
                // 2. numéro hors de la suite des voisines.
                var precedent: Int? = null
                // Finds the nearest earlier numbered page, passing over unnumbered ones; the next
                // line does the same forward.
                for (j in (i - 1) downTo 0) { precedent = folio(pages[j]); if (precedent != null) break }
                var suivant: Int? = null
                for (j in (i + 1) until pages.size) { suivant = folio(pages[j]); if (suivant != null) break }
                val hors = when {
                    precedent != null && suivant != null -> fol < precedent || fol > suivant
                    // With one neighbour, a gap of up to 4 passes: after 10, numbers 10 to 14
                    // pass.
                    precedent != null -> fol < precedent || fol > precedent + 4
                    suivant != null -> fol > suivant || fol < suivant - 4
                    else -> false
                }
                if (hors) raisons += "numéro hors de la suite"
            }

            // 3. texte anormalement court par rapport aux voisines.
            val autres = ((i - 3)..(i + 3)).filter { it != i && it in pages.indices }
                .map { longueurs[it] }.sorted()
            if (autres.size >= 3) {
                // Upper median of up to six neighbours: 300, 500, 600, 900 give 600, so under 240
                // is short.
                val mediane = autres[autres.size / 2]
                if (mediane >= 400 && longueurs[i] < mediane * 0.4) raisons += "texte court"
            }

            // 4. contenu qui reprend une page voisine.
            for (j in listOf(i - 1, i + 1)) {
                if (j !in pages.indices) continue
                val mi = ensembles[i]; val mj = ensembles[j]
                if (mi.size < 20 || mj.size < 20) continue
                val commun = mi.count { it in mj }
                // The ratio uses the smaller set: 15 shared of 20 gives 0.75.
                if (commun.toFloat() / minOf(mi.size, mj.size) > 0.6f) {
                    raisons += "reprend la page voisine"; break
                }
            }

            if (raisons.isNotEmpty()) sortie += Douteuse(i, fol, raisons)
        }
        return sortie
    }
}
