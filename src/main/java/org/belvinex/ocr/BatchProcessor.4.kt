package org.belvinex.ocr

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.Pair
import org.belvinex.db.AppDatabase
import org.belvinex.db.PageEntity

object BatchProcessor {

    private val tag: String = BatchProcessor::class.java.simpleName

    // Paires (page gardée, page écartée) en attente d'une reprise forcée.
    private val pagesEcartees = CopyOnWriteArrayList<Pair<PageEntity, PageEntity>>()

    // =========================================================
    // REPRISE
    // =========================================================

    /**
     * Enregistre quand même les pages gardées des paires écartées : chaque page écartée est
     * supprimée si elle existe encore dans sa capture, puis la page gardée est insérée comme
     * nouvelle page. Renvoie l'id de la page à montrer et le message à afficher.
     */
    suspend fun forcerReprise(context: Context, pageLue: PageEntity): ResultatReprise {
        val database = AppDatabase.getDatabase(context)
        
        // 1. Récupérer les paires écartées (copie puis vidage)
        val losers = pagesEcartees.toList()
        pagesEcartees.clear()

        if (losers.isEmpty()) {
            return ResultatReprise(pageLue.id, "Rien à enregistrer : reprenez la photo, ou annulez.", false)
        }
        
        // 2. Numéro effectif de la page lue
        val boutonIndex = pageLue.confirmedPageNum ?: pageLue.detectedPageNum
        
        // 3. Réenregistrer chaque page gardée à la place de la page écartée
        val pagesSauveesAuxbouton = mutableListOf<Int>()

        var premiereSauvegardee: Int? = null
        for ((bonPageLue, pageLueErreur) in losers) {
            val freshPageDao = database.pageDao()
            // The capture is read again so the set-aside page is deleted only if it still exists;
            // either way the kept page is still inserted.
            val existingPages = freshPageDao.getPagesByCapture(pageLueErreur.captureId)
            val pageLueErreurReelle = existingPages.find { it.id == pageLueErreur.id }

            pageLueErreurReelle?.let { deleteLoserPages(context, listOf(it)) }

            // Numéro : celui de la page gardée, à défaut celui de la page écartée.
            val numero = bonPageLue.confirmedPageNum ?: bonPageLue.detectedPageNum
                ?: pageLueErreur.confirmedPageNum ?: pageLueErreur.detectedPageNum
            // The id is reset to 0 so the kept page goes in as a new page.
            val page = bonPageLue.copy(
                id = 0,
                detectedPageNum = numero,
            )
            val idInsere = database.pageDao().insertPage(page).toInt()

            if (numero != null) {
                pagesSauveesAuxbouton.add(numero)
            }
            // L'ancre est la première page enregistrée, ou celle qui porte le numéro de la page lue.
            if (premiereSauvegardee == null || numero == boutonIndex) {
                premiereSauvegardee = idInsere
            }

            JournalMesures.ligne(tag, "RECAPTURE ENREGISTREE QUAND MEME : page ${numero ?: "?"} (${bonPageLue.bodyText.length} car.) à la place de la capture ${pageLueErreur.captureId} (${pageLueErreur.bodyText.length} car.)")
        }

        val nombre = pagesSauveesAuxbouton.size
        val quoi = when {
            // This is reached when no pair carried any page number, even though pages were
            // inserted.
            nombre == 0 -> "La nouvelle photo"
            nombre == 1 -> "La page ${pagesSauveesAuxbouton.first()}"
            else -> "Les pages ${pagesSauveesAuxbouton.joinToString(" et ")}"
        }

        // The verb is plural only when two or more numbers were saved, e.g. "Les pages 3 et 4 de
        // la nouvelle photo sont enregistrées."
        val message = "$quoi de la nouvelle photo ${if (pagesSauveesAuxbouton.size > 1) "sont enregistrées" else "est enregistrée"}."

        return ResultatReprise(
            premiereSauvegardee,
            message,
            true,
        )
    }

}
