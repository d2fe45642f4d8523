package org.belvinex.ocr

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import org.belvinex.db.AppDatabase
import org.belvinex.db.PageEntity

object BatchProcessor {

    private val tag: String = "BatchProcessor"

    /**
     * Volatile so a value set on one thread is seen by the others. Null means no priority capture.
     */
    @Volatile
    private var capturePrioritaire: Int? = null

    // Reprises refusées et pages écartées (paires de pages), lues et vidées
    // depuis d'autres fils : CopyOnWriteArrayList.
    private val reprisesRefusees = CopyOnWriteArrayList<Triple<Int, Int, Int>>()
    private val pagesEcartees = CopyOnWriteArrayList<Pair<PageEntity, PageEntity>>()

    /**
     * Interpole les numéros de page manquants du livre et enregistre ceux qui
     * changent ; renvoie le nombre de pages mises à jour.
     */
    suspend fun interpolateAndSaveMissingPageNumbers(context: Context, bookId: Int): Int {
        val db = AppDatabase.getDatabase(context)
        val pages = db.pageDao().getPagesByBook(bookId)
        val captures = db.captureDao().getCapturesByBook(bookId)
        // Maps capture id to its timestamp as a Long; PageSorter uses it to order pages.
        val orderMap = captures.associate { it.id to it.timestamp.toLong() }
        val pageById = pages.associateBy { it.id }
        val validees = PageSorter.validatePageNumbers(pages, orderMap)
        val pagesAvecInterpolation = PageSorter.interpolatePageNumbers(validees)
        var count = 0
        // Ne persiste que les numéros qui changent ; une proposition < 1
        // (ancre fausse en amont) est refusée sans rien écrire.
        pagesAvecInterpolation.forEach { p ->
            val interp = p.confirmedPageNum
            if (interp != null && interp < 1) {
                android.util.Log.w(tag, "interpolateAndSaveMissingPageNumbers : page id=${p.id} " +
                        "capture=${p.captureId} côté=${p.side} : proposition $interp REFUSÉE " +
                        "(numéro de page < 1) — ancre fausse en amont")
                return@forEach
            }
            // Proposals for pages absent from the loaded list are skipped.
            val original = pageById[p.id] ?: return@forEach
            if (p.confirmedPageNum != original.confirmedPageNum) {
                // A failing update is logged and the loop continues; that page is not counted.
                try {
                    android.util.Log.i(tag, "interpolateAndSaveMissingPageNumbers : page id=${p.id} " +
                        "capture=${p.captureId} côté=${p.side} : ${original.confirmedPageNum} -> ${p.confirmedPageNum}")
                    val updated = db.pageDao().updatePage(p)
                    // Only an update touching exactly one row counts toward the returned total.
                    if (updated == 1) {
                        count++
                    } else {
                        android.util.Log.w(tag, "interpolateAndSaveMissingPageNumbers : updatePage a retourné $updated ligne(s) modifiée(s) (attendu 1) pour page id=${p.id}")
                    }
                } catch (e: Exception) {
                    android.util.Log.e(tag, "interpolateAndSaveMissingPageNumbers : échec updatePage pour page id=${p.id} capture=${p.captureId} côté=${p.side}", e)
                }
            }
        }
        android.util.Log.i(tag, "interpolateAndSaveMissingPageNumbers : $count page(s) mise(s) à jour pour le livre $bookId")
        return count
    }

    fun getCapturePrioritaire() = capturePrioritaire

    fun setCapturePrioritaire(captureId: Int?) {
        capturePrioritaire = captureId
    }

    /**
     * Returns the live shared list, not a copy.
     */
    fun getReprisesRefusees(): CopyOnWriteArrayList<Triple<Int, Int, Int>> = reprisesRefusees

    fun getPagesEcartees(): CopyOnWriteArrayList<Pair<PageEntity, PageEntity>> = pagesEcartees

    /**
     * Snapshots the list before clearing it so files are deleted outside the shared list. Only the
     * first page of each pair loses its image and illustration files. Delete failures are ignored.
     */
    fun oublierEcartees() {
        val copie = pagesEcartees.toList()
        pagesEcartees.clear()
        copie.forEach { (p, _) ->
            listOfNotNull(p.pageImagePath, p.illustrationPath).forEach { path ->
                runCatching { java.io.File(path).delete() }
            }
        }
    }

}
