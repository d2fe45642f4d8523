/*
 * Builds a book's grid entries by pairing each capture, oldest first, with its pages, left side
 * before any other side.
 */
package org.belvinex.ui

import org.belvinex.db.PageEntity

internal suspend fun chargerClichesDuLivre(
    context: android.content.Context, bookId: Int, pages: List<PageEntity>
): List<Cliche> {
    val dao = org.belvinex.db.AppDatabase.getDatabase(context).captureDao()
    // Oldest capture first; each one's view number is its rank in that order, from 1.
    val captures = dao.getCapturesByBook(bookId).sortedBy { it.timestamp }
        .onEachIndexed { i, cap -> cap.pageHorsImage = i + 1 }

    val clichesBruts = captures.map { cap ->
        val pagesDuCliche = pages.filter { it.captureId == cap.id }.sortedBy { if (it.side == "GAUCHE") 0 else 1 }
        Cliche(cap, pagesDuCliche)
    }

    // Captures without pages are dropped unless their status is ATTENTE.
    return clichesBruts.filter {
        it.pages.isNotEmpty() || it.capture.status == "ATTENTE"
    }
}
