package org.belvinex.ocr

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.belvinex.db.AppDatabase
import org.belvinex.db.PageEntity

/**
 * Post-traitement global d'un livre, sur les pages déjà enregistrées.
 *
 *  - Résoudre les doublons (mêmes numéros de page lus sur plusieurs captures).
 *  - Supprimer les pages perdantes après résolution.
 */
object BatchProcessor {

    private val tag: String = "BatchProcessor"

    /**
     * Capture préférée lors du choix entre doublons. Reste à null → tri normal.
     */
    @Volatile
    var capturePrioritaire: Int? = null

    /** Reprises de la capture prioritaire non retenues. */
    private val reprisesRefusees = CopyOnWriteArrayList<Triple<Int?, Int, Int>>() // page, longueur refusée, longueur gardée

    /** Paires (perdant, gagnant) des doublons supprimés. */
    private val pagesEcartees = CopyOnWriteArrayList<Pair<PageEntity, PageEntity>>()

    /**
     * Résout les doublons d'un livre.
     *
     * Pour chaque groupe de pages portant le même numéro, on conserve la meilleure
     * lecture et on retourne les pages écartées, qui sont supprimées.
     */
    suspend fun resolveDuplicatesForBook(context: Context, bookId: Int): List<PageEntity> {
        val db = AppDatabase.getDatabase(context)
        val dao = db.pageDao()

        // Longueur médiane des pages de plus de 200 caractères.
        val allPages = dao.getPagesByBook(bookId)
        val duplicates = PageSorter.findDuplicates(allPages)
        val loserPages = ArrayList<PageEntity>()
        val medianSource = allPages.map { it.bodyText.length }
            .filter { it > 200 } // toutes les pages du livre, y compris hors doublons
            .sorted()
        // Upper median of lengths over 200 characters, counted over every page of the book, not
        // only the duplicates. For example, lengths 250, 300, 900 and 1200 give index 4 / 2 = 2,
        // so 900. If no page exceeds 200 characters, the median is 0.
        val longueurMediane = if (medianSource.isEmpty()) 0 else medianSource[medianSource.size / 2]

        for (group in duplicates.values) {
            val keeper = PageSorter.pickBestDuplicate(group, longueurMediane, capturePrioritaire)

            // Journalise la meilleure lecture de la capture prioritaire quand elle n'a pas été gardée.
            val mieuxRefusee = group
                .filter { capturePrioritaire != null && it.captureId == capturePrioritaire }
                .maxByOrNull { it.bodyText.length }
            // Recorded only when the priority capture has a page in this group and the keeper
            // comes from another capture. The triple stores the page number, the refused length
            // and the kept length.
            if (mieuxRefusee != null && capturePrioritaire != null && keeper.captureId != capturePrioritaire) {
                reprisesRefusees.add(
                    Triple(
                        keeper.confirmedPageNum ?: keeper.detectedPageNum,
                        mieuxRefusee.bodyText.length,
                        keeper.bodyText.length
                    )
                )
                JournalMesures.ligne(
                    tag,
                    "RECAPTURE MOINS BONNE : capture ${mieuxRefusee.captureId} ${mieuxRefusee.side} " +
                        "page ${keeper.confirmedPageNum ?: keeper.detectedPageNum ?: "?"} " +
                        "(${mieuxRefusee.bodyText.length} car.) -> gardée capture ${keeper.captureId} " +
                        "(${keeper.bodyText.length} car.)"
                )
            }

            for (p in group) {
                // Pages are matched by id, so the keeper never ends up among the losers.
                if (p.id != keeper.id) {
                    Log.i(tag, "Doublon page ${p.confirmedPageNum} : capture ${p.captureId} écrasée par la capture ${keeper.captureId} (plus récente) — suppression immédiate")
                    JournalMesures.ligne(
                        tag,
                        "DOUBLON ECARTE : capture ${p.captureId} ${p.side} page ${p.confirmedPageNum ?: p.detectedPageNum ?: "?"} " +
                            "(${p.bodyText.length} car.) -> gardée capture ${keeper.captureId} ${keeper.side} " +
                            "page ${keeper.confirmedPageNum ?: keeper.detectedPageNum ?: "?"} " +
                            "(${keeper.bodyText.length} car.), groupe de ${group.size}"
                    )
                    loserPages.add(p)
                }
            }
        }
        // Les perdantes de la capture prioritaire sont retirées de la base tout de suite ;
        // les autres passent par deleteLoserPages (fichiers compris).
        val toDelete = loserPages
            .filter { capturePrioritaire != null && it.captureId == capturePrioritaire }
        for (page in toDelete) {
            dao.deletePage(page)
            // Finds this page's group again and picks its keeper with the same arguments, to pair
            // the deleted page with it in pagesEcartees.
            val kept = duplicates.values.firstOrNull { grp -> grp.any { it.id == page.id } }
                ?.let { g -> PageSorter.pickBestDuplicate(g, longueurMediane, capturePrioritaire) }
            kept?.let { pagesEcartees.add(Pair(page, it)) }
        }
        val toMaintain = loserPages.filter { it !in toDelete }
        if (toMaintain.isNotEmpty()) {
            deleteLoserPages(context, toMaintain)
        }
        // Returns every loser, whether it was removed here or by deleteLoserPages.
        return loserPages
    }

    /**
     * Supprime physiquement les pages perdantes : image de page, illustration, puis ligne en base.
     */
    suspend fun deleteLoserPages(context: Context, losers: List<PageEntity>) {
        val db = AppDatabase.getDatabase(context)
        val dao = db.pageDao()

        for (page in losers) {
            // Supprime physiquement l'image de page et l'illustration
            page.pageImagePath?.let { File(it).delete() }
            page.illustrationPath?.let { File(it).delete() }
            dao.deletePage(page)
            Log.i(tag, "Doublon page ${page.confirmedPageNum} (capture ${page.captureId}) supprimée définitivement")
        }
    }

}
