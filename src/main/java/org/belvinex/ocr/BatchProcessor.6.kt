package org.belvinex.ocr

import android.content.Context
import android.util.Log
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.belvinex.db.AppDatabase
import org.belvinex.db.PageEntity

object BatchProcessor {

    private val tag: String = JournalMesures.tag(BatchProcessor::class.java)

    private val reprisesRefusees = CopyOnWriteArrayList<Triple<Int?, Int, Int>>()
    private val pagesEcartees = CopyOnWriteArrayList<Pair<PageEntity, PageEntity>>()

    suspend fun remplacerVue(
        context: Context,
        ancienne: List<PageEntity>,
        nouvelleCaptureId: Int,
        pageLue: PageEntity
    ): ResultatReprise {
        val database = AppDatabase.getDatabase(context)
        val dao = database.pageDao()
        val nouvelles = dao.getPagesByCapture(nouvelleCaptureId)
        val numeroLue = pageLue.confirmedPageNum ?: pageLue.detectedPageNum
        val labelLue = if (numeroLue != null) "la page $numeroLue" else "cette page"

        // Nothing has been deleted or updated yet, so the read page stays unchanged.
        if (nouvelles.isEmpty()) {
            return ResultatReprise(pageLue.id,
                "Aucune page reconnue sur la photo : $labelLue est conservée. Reprenez la photo, ou annulez.", false)
        }

        // Correspondant dans l'ancienne vue : numéro si la reprise a été numérotée,
        // sinon même face ET texte ressemblant.
        val remplacements = LinkedHashMap<Int, Int>()  // idAncien -> idNouveau
        val nouveauxNumeros = ArrayList<Int>()
        // Refusals queued by earlier calls are taken once and then cleared, so each refusal is
        // reported only once, together with this call's own refusals.
        val refusees = reprisesRefusees.toList()
        reprisesRefusees.clear()
        val pagesRefusees = refusees.toMutableList()
        // Example: lengths 150, 300, 500 and 800 keep 300, 500 and 800, giving index 1, so 500.
        // With an even count the upper middle is taken. 0 when no text exceeds 200.
        val pagesLivre = dao.getPagesByBook(pageLue.bookId)
        // Longueur médiane des textes de plus de 200 caractères du livre
        val medianeLivre = pagesLivre.map { it.bodyText.length }.filter { it > 200 }.sorted()
            .let { if (it.isEmpty()) 0 else it[it.size / 2] }
        for (nouvelle in nouvelles) {
            // Only the first other numbered page of the same capture serves as companion.
            val compagne = nouvelles.firstOrNull { it.id != nouvelle.id && it.detectedPageNum != null }
            val numeroCompagne = compagne?.detectedPageNum

            val numeroCible = nouvelle.detectedPageNum ?: when {
                // Reprise sans numéro lisible d'une page d'une double page :
                // son compagnon a été numéroté, la page manquante est donc déduite
                compagne == null || numeroCompagne == null -> null
                // Example: an unnumbered left page whose right companion reads 43 becomes page 42.
                nouvelle.side == "GAUCHE" && compagne.side == "DROITE" -> numeroCompagne - 1
                nouvelle.side == "DROITE" && compagne.side == "GAUCHE" -> numeroCompagne + 1
                else -> null
            }
            // A number, detected or deduced, decides alone. The text comparison is used only when
            // no number is known.
            val pageAncienne = if (numeroCible != null) {
                ancienne.firstOrNull { numeroDe(it) == numeroCible }
            } else {
                ancienne.firstOrNull {
                    it.side == nouvelle.side && memeTexte(it, nouvelle)
                }
            }
            if (pageAncienne == null) {
                // Aucun correspondant : la nouvelle page est ajoutée au livre avec son numéro.
                if (numeroCible != null && nouvelle.confirmedPageNum != numeroCible) {
                    dao.updatePage(nouvelle.copy(confirmedPageNum = numeroCible))
                }
                if (numeroCible != null) nouveauxNumeros.add(numeroCible)
            } else {
                val numeroRemplacee = numeroDe(pageAncienne)
                // Une reprise moins bonne que l'ancienne page est supprimée : l'ancienne est gardée.
                if (PageSorter.moinsBonne(nouvelle, pageAncienne, medianeLivre)) {
                    dao.deletePage(nouvelle)
                    pagesRefusees.add(Triple(numeroRemplacee, nouvelle.bodyText.length, pageAncienne.bodyText.length))
                    pagesEcartees.add(Pair(nouvelle, pageAncienne))
                    JournalMesures.ligne(tag, "RECAPTURE MOINS BONNE : page ${numeroRemplacee ?: "?"} " +
                        "(${nouvelle.bodyText.length} car.) -> gardée capture ${pageAncienne.captureId} " +
                        "(${pageAncienne.bodyText.length} car.)")
                    // The old page stays in place and the rejected page is neither counted as
                    // added nor as a replacement.
                    continue
                }
                // Marquée avec le numéro de la page remplacée.
                if (numeroRemplacee != null && nouvelle.confirmedPageNum != numeroRemplacee) {
                    dao.updatePage(nouvelle.copy(confirmedPageNum = numeroRemplacee))
                }
                // L'ancienne page remplacée est supprimée.
                deleteLoserPages(context, listOf(pageAncienne))
                remplacements[pageAncienne.id] = nouvelle.id
                Log.i(tag, "Reprise : page ${numeroRemplacee ?: "?"} (${pageAncienne.side}, capture " +
                    "${pageAncienne.captureId}) remplacée par la page ${nouvelle.id} (capture $nouvelleCaptureId)")
            }
        }

        // La page lue fait-elle encore partie de sa capture ?
        val pagesAffichees = dao.getPagesByCapture(pageLue.captureId)
        // The read page may have just been deleted as a replaced page.
        val estVueAffichee = pagesAffichees.any { it.id == pageLue.id }

        // Page à garder : celle qui a remplacé la page lue, sinon, si la page lue
        // n'est plus dans sa capture, la nouvelle page portant le même numéro.
        val pageKeep = remplacements[pageLue.id]
            ?: if (!estVueAffichee && numeroLue != null) {
                dao.getPagesByCapture(nouvelleCaptureId)
                    .firstOrNull { (it.confirmedPageNum ?: it.detectedPageNum) == numeroLue }?.id
            } else null

        // A refusal matching the read page's number wins over any success. With no number and
        // nothing kept, the first refusal is reported.
        pagesRefusees.firstOrNull { it.first == numeroLue || numeroLue == null && pageKeep == null }?.let { (numero, longueur, longueurAncienne) ->
            val aEcartees = pagesEcartees.isNotEmpty()
            return ResultatReprise(pageLue.id,
                "La nouvelle photo ${numero?.let { "de la page $it " } ?: ""}" +
                "est moins complète que l'ancienne ($longueur caractères lus contre " +
                "$longueurAncienne) : l'ancienne est gardée. Reprenez la photo en tenant " +
                "bien la page à plat, ${if (aEcartees) "enregistrez-la quand même " +
                "(page blanche, ancien numéro faux), " else ""}ou annulez.", false, aEcartees)
        }

        if (pageKeep != null) {
            val label = labelLue.replaceFirstChar { it.uppercase() }
            return ResultatReprise(pageKeep, "$label est remplacée par la nouvelle photo.", true)
        }
        if (nouveauxNumeros.isNotEmpty()) {
            return ResultatReprise(pageLue.id,
                "La photo montre la page ${nouveauxNumeros.first()}, pas $labelLue : " +
                "elle est ajoutée au livre, $labelLue est conservée.", true)
        }
        if (remplacements.isNotEmpty()) {
            return ResultatReprise(pageLue.id,
                "L'autre page de la double page est remplacée ; $labelLue n'a pas été " +
                "reconnue et reste inchangée.", true)
        }
        return ResultatReprise(pageLue.id,
            "Nouvelle photo ajoutée au livre ; $labelLue est conservée.", true)
    }

    private fun numeroDe(page: PageEntity): Int? = page.confirmedPageNum ?: page.detectedPageNum

    /**
     * Locale.ROOT keeps the lowercasing independent of the device language. Only runs of letters
     * longer than 3 count, once each.
     */
    private fun mots(texte: String): Set<String> =
        texte.lowercase(Locale.ROOT).split(Regex("[^\\p{L}]+"))
            .filter { it.length > 3 }.toSet()

    private fun memeTexte(a: PageEntity, b: PageEntity): Boolean {
        val ma = mots(a.bodyText); val mb = mots(b.bodyText)
        // Texts with fewer than 10 distinct words never match.
        if (ma.size < 10 || mb.size < 10) return false
        // Overlap relative to the smaller set. Example: 12 and 20 words with 6 shared gives 6/12 =
        // 0.5, a match.
        val ressemblance = ma.count { it in mb } / minOf(ma.size, mb.size).toFloat()
        return ressemblance >= 0.5f
    }

}
