package org.belvinex

/**
 * Compte les pages de la bibliotheque du support.
 */
internal class RecevoirBibliothequeIci(private val activity: MainActivity) {
    /**
     * @return le total des pages, ou 0 si la base ne repond pas.
     */
    suspend operator fun invoke(): Int {
        val tailleActuelle = try {
            activity.db.pageDao().compterPagesParLivre().sumOf { it.pages }
        } catch (e: Exception) {
            // On failure this returns 0, the same as an empty library.
            0
        }
        return tailleActuelle
    }
}
