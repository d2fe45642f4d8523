package org.belvinex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.belvinex.db.BookEntity

/**
 * Prepare la demande de cloture du livre.
 * Les pages et la taille des captures traitees sont chargees hors du thread principal.
 */
internal suspend fun MainActivity.preparerDemandeCloture(book: BookEntity) {
    val (pages, tailleCaptures) = withContext(Dispatchers.IO) {
        pagesAndCaptureSize(book)
    }
    // Pages that yield no folio are left out of the bounds.
    val folios = pages.mapNotNull { folioDe(it) }
    // Les bornes memorisees sur le livre l'emportent sur celles deduites des pages.
    val premier = book.premierFolio ?: folios.minOrNull()
    val dernier = book.dernierFolio ?: folios.maxOrNull()
    // A range is shown only when both bounds are known; otherwise just the page count.
    val resume = if (premier != null && dernier != null) {
        "Pages $premier à $dernier"
    } else {
        "${pages.size} pages"
    }
    // The size is in whole megabytes, rounded down: 1,572,864 bytes gives 1, and anything under 1
    // Mo gives 0.
    demandeCloture =
        MainActivity.DemandeCloture(
            livreId = book.id,
            titre = book.title,
            bornes = resume,
            manquantes = manquantes(book, pages),
            megaOctets = (tailleCaptures / (1024 * 1024)).toInt(),
        )
}
