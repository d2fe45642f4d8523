package org.belvinex

/**
 * Compte les pages de la bibliotheque du support.
 */
internal class ProposerReceptionIci(private val activity: MainActivity) {
    /** @return le total des pages, ou 1 si la base ne repond pas. */
    suspend operator fun invoke(): Int {
        val tailleActuelle = try {
            // An empty library sums to 0.
            activity.db.pageDao().compterPagesParLivre().sumOf { it.pages }
        } catch (e: Exception) {
            // On failure this returns 1, which callers cannot tell apart from a one-page library.
            1
        }
        return tailleActuelle
    }
}
