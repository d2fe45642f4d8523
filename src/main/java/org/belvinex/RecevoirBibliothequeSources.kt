package org.belvinex

/** Liste les sources de bibliotheque trouvees par la recherche. */
internal class RecevoirBibliothequeSources(private val recherche: Transfert.Recherche) {
    /** @return les sources trouvees par la recherche. */
    suspend operator fun invoke(): List<Transfert.Source> {
        // Sources are passed on as found, with no filtering or reordering.
        return recherche.sources()
    }
}
