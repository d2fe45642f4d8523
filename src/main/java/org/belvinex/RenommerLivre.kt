package org.belvinex

import org.belvinex.db.BookEntity

internal class RenommerLivre(private val activity: MainActivity) {
    /**
     * Only book.id is used, and newTitle is stored as given, without trimming or an empty check.
     */
    suspend operator fun invoke(book: BookEntity, newTitle: String) {
        // Enregistre le nouveau titre du livre.
        activity.db.libraryDao().majTitre(book.id, newTitle)
    }
}
