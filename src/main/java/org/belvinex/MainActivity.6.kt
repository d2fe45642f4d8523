package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.camera.CaptureEngine
import org.belvinex.db.AppDatabase
import org.belvinex.db.BookEntity
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager

class MainActivity : ComponentActivity() {
    
    lateinit var db: AppDatabase
    
    private var ttsManager: TtsManager? = null
    private var captureEngine: CaptureEngine? = null

    @Volatile
    private var repriseNumero = 0

    private var demandeCloture by mutableStateOf<DemandeCloture?>(null)
    private var guidageTexte by mutableStateOf<String?>(null)
    private var guidageDetail by mutableStateOf("")
    private var guidageVue: List<Int>? = null
    private var guidageRattrapage = false
    private var rattrapageListe: List<Int>? = null
    private var guidageResultats = 0
    private val guidagePhotos = ArrayList<List<Int>>()
    private val guidageSignales = HashSet<Int>()

    private class DemandeCloture(
        val livreId: Int,
        val titre: String,
        val bornes: String,
        val manquantes: List<Int>,
        val megaOctets: Int
    )

    // Range les deux pages d'une prise : le plus petit folio à GAUCHE, le plus grand à DROITE.
    private suspend fun rangerCotes(captureId: Int) {
        val pages = db.pageDao().getPagesByCapture(captureId)
        if (pages.size != 2) return
        val premiere = pages[0]
        val seconde = pages[1]
        val folioPremiere = folioDe(premiere) ?: return
        val folioSeconde = folioDe(seconde) ?: return
        // Two pages with the same folio give no order, so their sides are left unchanged.
        if (folioPremiere == folioSeconde) return
        val (gauche, droite) = if (folioPremiere < folioSeconde) {
            premiere to seconde
        } else {
            seconde to premiere
        }
        // Each page is written only when its side actually changes.
        if (gauche.side != "GAUCHE") {
            db.pageDao().updatePage(gauche.copy(side = "GAUCHE"))
        }
        if (droite.side == "DROITE") return
        db.pageDao().updatePage(droite.copy(side = "DROITE"))
    }

    // Enregistre une page blanche portant le folio num, puis recharge la liste des pages.
    private fun ajouterPageBlanche(ecrite: PageEntity, num: Int) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                db.pageDao().insertPage(
                    ecrite.copy(id = 0, detectedPageNum = num, confirmedPageNum = num)
                )
            }
            pagesList = withContext(Dispatchers.IO) {
                db.pageDao().getPagesByCapture(ecrite.bookId).sortedBy { it.timestamp }
            }
            repriseNumero++
            ttsManager?.speak("Page blanche $num enregistrée.")
        }
    }

    /**
     * A confirmed number overrides the detected one.
     */
    private fun folioDe(p: PageEntity): Int? = p.confirmedPageNum ?: p.detectedPageNum

    // Folios de la plage du livre (bornée par jusqua si fourni) qui n'apparaissent
    // sur aucune page enregistrée.
    private fun manquantes(
        entity: BookEntity, list: List<PageEntity>, jusqua: Int? = null
    ): List<Int> {
        val couverts = list.mapNotNull { folioDe(it) }.toSet()
        val debut = entity.premierFolio ?: couverts.minOrNull() ?: return emptyList()
        // jusqua takes precedence over the last folio. With a first folio of 1, fin 5 and covered
        // folios {1, 2, 4}, the result is [3, 5]. If the start is past the end, the result is
        // empty.
        val fin = jusqua ?: entity.dernierFolio ?: couverts.maxOrNull() ?: return emptyList()
        return (debut..fin).filter { it !in couverts }
    }

    // Vrai si au moins la moitié des pages GAUCHE cotées portent un folio pair,
    // ou si aucune n'est cotée.
    private fun gaucheEstPaire(): Boolean {
        val gauches = pagesList.filter { it.side == "GAUCHE" }
            .mapNotNull { folioDe(it) }
        if (gauches.isEmpty()) return true
        val pairesAGauche = gauches.count { it % 2 == 0 }
        // Ties count as even: with 2 even folios out of 4 left pages, the left side is taken as
        // even.
        return pairesAGauche * 2 >= gauches.size
    }

    // Vue (gauche, droite) contenant la page visée c : c est à gauche si sa parité
    // est celle des pages de gauche, sinon à droite. Les folios hors des bornes
    // du livre sont écartés.
    private fun vueDe(c: Int, entity: BookEntity): List<Int> {
        // The target goes left when its parity matches the left side. With even left pages, 7
        // gives (6, 7) and 8 gives (8, 9).
        val vue = if ((c % 2 == 0) == gaucheEstPaire()) {
            listOf(c, c + 1)
        } else {
            listOf(c - 1, c)
        }
        // Folios outside the book's bounds are dropped, and the target alone is kept if nothing
        // remains. With bounds 1..200 and even left pages, target 1 gives (0, 1), filtered to (1).
        return vue.filter {
            it >= (entity.premierFolio ?: Int.MIN_VALUE) &&
                it <= (entity.dernierFolio ?: Int.MAX_VALUE)
        }.ifEmpty { listOf(c) }
    }

    private fun phraseVue(v: List<Int>): String = when (v.size) {
        2 -> "aux pages ${v[0]} et ${v[1]}"
        else -> "à la page ${v[0]}"
    }

    // Réinitialise le guidage et vise le folio suivant le plus haut folio déjà
    // enregistré dans les bornes du livre (ou le premier folio s'il n'y en a aucun).
    private fun demarrerGuidage() {
        guidageTexte = null
        guidageDetail = ""
        guidageVue = null
        guidageRattrapage = false
        rattrapageListe = null
        guidagePhotos.clear()
        guidageResultats = 0
        guidageSignales.clear()
        // The state is cleared even when there is no book or no first folio; in that case nothing
        // is aimed.
        val book = activeBook ?: return
        val premier = book.premierFolio ?: return
        captureEngine?.setBatchProcessingEnabled(false)
        val fin = book.dernierFolio ?: Int.MAX_VALUE
        // Only folios inside the book's bounds count. With 1..12 recorded in a 1..200 book,
        // guidance aims at 13; a stray folio 500 is ignored.
        val plancher = pagesList.mapNotNull { folioDe(it) }.filter { it in premier..fin }
            .maxOrNull()?.plus(1) ?: premier
        viserPage(plancher, dire = false)
    }

}
