package org.belvinex.ocr

import android.content.Context
import android.util.Log
import java.io.File
import org.belvinex.Reglages
import org.belvinex.db.AppDatabase

/**
 * Réparation unique des numéros de page.
 *
 * La passe adopte le numéro lu comme confirmé dans la base de données, puis
 * remet en attente les captures traitées qui n'ont aucune page, dont la photo
 * existe encore et dont le livre n'est pas terminé.
 */
object ReparationNumeros {

    const val VERSION = 1

    suspend fun lancer(context: Context) {
        if (Reglages.reparationNumeros >= VERSION) return
        val database = AppDatabase.getDatabase(context)

        // Les pages déjà numérotées sont connues : leur numéro lu fait foi.
        val pages = database.pageDao().getAllPages()
        var reparees = 0
        for (page in pages) {
            val numero = page.detectedPageNum ?: continue
            // Zero or negative read numbers are never adopted.
            if (numero < 1) continue
            if (page.confirmedPageNum == numero) continue
            Log.i(
                "Reparation",
                "page ${page.id} (capture ${page.captureId} ${page.side}) : " +
                        "${page.confirmedPageNum} -> $numero (numéro lu)"
            )
            database.pageDao().updatePage(
                page.copy(confirmedPageNum = numero)
            )
            reparees++
        }

        // Any capture with at least one page, numbered or not, is left untouched.
        val numerotees = pages.map { it.captureId }.toSet()
        var remises = 0
        for (capture in database.captureDao().getAllCaptures()) {
            if (capture.status != "TRAITE" || capture.id in numerotees) continue
            if (!File(capture.filePath).exists()) continue
            val livre = database.libraryDao().getBookById(capture.bookId)
            // A capture whose book is not found is still requeued; only a finished book blocks it.
            if (livre != null && livre.termine) continue
            database.captureDao().insertCapture(
                capture.copy(status = "ATTENTE")
            )
            remises++
        }

        // Set only after both passes finish, so an exception partway leaves the whole repair to
        // rerun next launch; pages already matching are skipped then.
        Reglages.reparationNumeros = VERSION
        Log.i("Reparation", "numéros repris : $reparees, photos remises en attente : $remises")
    }
}
