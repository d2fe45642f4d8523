package org.belvinex.ocr

import android.content.Context
import android.util.Log
import kotlin.jvm.internal.Ref
import org.belvinex.db.AppDatabase
import org.belvinex.db.PageEntity

object BatchProcessor {

    private val tag = BatchProcessor::class.java.simpleName

    /** Fin d'un lot : journalise le temps écoulé depuis [markMillis] et publie la progression. */
    private fun etapeFin(
        counter: Ref.IntRef, markMillis: Ref.LongRef, total: Float,
        prenom: String?, tempsParesseux: String
    ) {
        // The counter is incremented before the ratio is taken: the 3rd of 4 lots reports 0.75.
        counter.element++
        Chrono.surEtape?.invoke()
        val maintenant = System.currentTimeMillis()
        JournalMesures.ligne(tag, "FIN DE LOT : $tempsParesseux ${maintenant - markMillis.element} ms")
        // Resetting the mark makes the next lot measure only its own time.
        markMillis.element = maintenant
        // Capped at 0.95, so no lot ever reports full completion, including when total is 0.
        if (prenom != null) Chrono.finDeLot(prenom, (counter.element / total).coerceAtMost(0.95f))
    }

    /**
     * Bascule les captures brutes (BRUT) du livre en ATTENTE au lieu de les supprimer.
     * Une erreur sur une capture est journalisée sans interrompre les suivantes.
     */
    suspend fun cleanupPreviousSessionRawFiles(context: Context, bookId: Int) {
        val db = AppDatabase.getDatabase(context)
        val brutCaptures = db.captureDao().getCapturesByBook(bookId)
            .filter { it.status == "BRUT" }

        if (brutCaptures.isEmpty()) return

        Log.i(
            tag,
            "cleanupPreviousSessionRawFiles : ${brutCaptures.size} capture(s) BRUT récupérée(s) vers " +
                "ATTENTE (livre $bookId), au lieu d'être supprimées"
        )

        for (capture in brutCaptures) {
            try {
                // The copy keeps the capture id and changes only the status.
                db.captureDao().insertCapture(capture.copy(status = "ATTENTE"))
            } catch (e: Exception) {
                Log.e(tag, "Erreur récupération capture BRUT -> ATTENTE (id=${capture.id})", e)
            }
        }
    }

    /**
     * Lissage des titres de page d'un livre, séparément pour chaque côté (GAUCHE/DROITE),
     * les pages étant triées par capture puis par côté. Rien n'est fait sous 5 pages.
     *  1. Un titre isolé, encadré par deux titres identiques et non vides, est remplacé
     *     par ce titre.
     *  2. Sinon, un titre non vide contenu (sans tenir compte de la casse) dans le titre
     *     précédent, plus long d'au moins 4 caractères, est complété par ce dernier.
     */
    private suspend fun smoothTitlesForBook(context: Context, bookId: Int) {
        val db = AppDatabase.getDatabase(context)
        val allPages = db.pageDao().getPagesByBook(bookId)
            .sortedWith(compareBy({ it.captureId }, { it.side == "DROITE" }))

        if (allPages.size < 5) return

        val toUpdate = mutableListOf<PageEntity>()

        for (side in listOf("GAUCHE", "DROITE")) {
            val pagesForSide = allPages.filter { it.side == side }
            // Each side needs its own 5 pages, even when the book as a whole has enough.
            if (pagesForSide.size < 5) continue

            // Neighbours are read from the unmodified list, so a title corrected here is still
            // seen with its old value as the previous title of the next page.
            for (i in 1 until pagesForSide.size - 1) {
                val prevPage = pagesForSide[i - 1].headerText
                val currentPage = pagesForSide[i].headerText // La page isolée potentiellement fausse
                val nextPage = pagesForSide[i + 1].headerText

                // Cas 1 : Le "Sandwich" de A
                if (currentPage != prevPage && prevPage == nextPage && prevPage.isNotBlank()) {
                    Log.i(tag, "Lissage titre ($side) : '$currentPage' remplacé par '$prevPage' (intrus isolé)")
                    toUpdate.add(pagesForSide[i].copy(headerText = prevPage))
                    // A replaced title skips the inclusion check.
                    continue
                }

                // Cas 2 : Le "Sandwich" de B (Inclusion)
                if (currentPage.isNotBlank() && prevPage.isNotBlank()) {
                    // The previous title must be at least 4 characters longer: "Chap" (4) is
                    // completed by "Chapitre" (8 > 7), but not by "Chapit" (6).
                    val isIncluded = prevPage.contains(currentPage, ignoreCase = true) &&
                            prevPage.length > currentPage.length + 3

                    if (isIncluded) {
                        Log.i(tag, "Lissage titre ($side) : '$currentPage' complété en '$prevPage' (inclusion)")
                        toUpdate.add(pagesForSide[i].copy(headerText = prevPage))
                    }
                }
            }
        }

        // Application effective des corrections.
        toUpdate.forEach { db.pageDao().updatePage(it) }
        if (toUpdate.isNotEmpty()) {
            Log.i(tag, "Lissage terminé : ${toUpdate.size} titre(s) corrigé(s) pour le livre $bookId")
        }
    }
}
