package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager

class MainActivity : ComponentActivity() {

    private class DemandeBornes(val livreId: Int, val pourCapture: Boolean)

    private class BilanCapture(val texte: String, val voix: String)

    private var guidageVue: List<Int>? = null

    internal var ttsManager: TtsManager? = null

    /**
     * The menu always passes depuisTelephone = true, so a book without bounds asks for them first.
     */
    private fun reprendreCaptureDepuisMenu() { reprendreCapture(depuisTelephone = true) }

    // Contenu du bouton « reprendre la capture » du menu livre.
    @Composable
    private fun RowScope.ContenuReprendreCapture(titre: String) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("REPRENDRE LA CAPTURE", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "« $titre » · ${pagesList.size} ${if (pagesList.size == 1) "page" else "pages"}",
                fontSize = 14.sp
            )
            bilanCapture()?.let { Text(it.texte, fontSize = 14.sp, textAlign = TextAlign.Center) }
        }
    }

    private fun ouvrirDouteusesDepuisMenu() {
        setLivreMenu(false)
        ouvrirDouteuses()
    }

    // Contenu du bouton « pages douteuses » du menu livre.
    @Composable
    private fun RowScope.ContenuDouteuses(douteuses: List<*>) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("PAGES DOUTEUSES (${douteuses.size})", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "Photos ratées probables : vérifier, valider, supprimer ou recapturer",
                fontSize = 14.sp
            )
        }
    }

    private fun clichesOuvertsDepuisMenu() {
        setLivreMenu(false)
        clicheSuivant = null
        setClichesDouteuses(false)
        setClichesOuverts(true)
    }

    private fun ouvrirSaisieLivre(titreSaisi: MutableState<String>, saisieLivre: MutableState<Boolean>) {
        titreSaisi.value = ""
        saisieLivre.value = true
    }

    private fun ouvrirBibliothequeDepuisMenu() {
        setLivreMenu(false)
        setLibraryMode(true)
    }

    private fun fermerMenuLivre() { setLivreMenu(false) }

    private fun modifierTitreSaisi(titreSaisi: MutableState<String>, texte: String) {
        titreSaisi.value = texte
    }

    // Titre vide : « Livre du <date du jour> ». La capture démarre une fois le livre créé.
    private fun creerLivreDepuisMenu(titreSaisi: MutableState<String>) {
        val saisi = titreSaisi.value.trim()
        // A blank or spaces-only entry gets "Livre du " followed by today's date as dd/MM/yyyy.
        val titre = if (saisi.isBlank()) "Livre du " + SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(Date()) else saisi
        setLivreMenu(false)
        createBook(titre) { reprendreCapture(depuisTelephone = true) }
    }

    private fun fermerSaisieLivre(saisieLivre: MutableState<Boolean>) {
        saisieLivre.value = false
    }

    private fun continuerLecture() {
        val book = activeBook
        val cible = book?.derniereLecturePageId
        // indexOfFirst gives -1 when no last-read page is stored or it is no longer in pagesList;
        // coerceAtLeast(0) then falls back to the first page.
        var idx = pagesList.indexOfFirst { cible != null && it.id == cible }.coerceAtLeast(0)
        // A hidden page is skipped forward to the next visible one; if none follows, the hidden
        // index is kept.
        if (!pageVisible(idx)) idx = pageSuivanteVisible(idx, 1) ?: idx
        currentPageIdx = idx; setLivreMenu(false); setReadingMode(true)
    }

    // --------- Reprendre une capture inachevée ---------
    //  - livre avec bornes (premier folio connu) → guidage de la capture.
    //  - livre sans bornes → on les demande d'abord.
    private fun reprendreCapture(depuisTelephone: Boolean = false): String {
        val livre = activeBook
        // The menu is closed first, so it is also closed when a finished book is refused.
        setLivreMenu(false)
        // Un livre terminé : on avertit et on n'ouvre pas la capture ; il faut passer
        // par Mes livres → ROUVRIR.
        if (livre?.termine == true) {
            val phrase = "« ${livre.title} » est terminé. Pour le compléter : MES LIVRES, ROUVRIR."
            ttsManager?.speak(phrase); return phrase
        }
        // Livre sans bornes : on les demande avant la capture.
        if (depuisTelephone && livre != null && livre.premierFolio == null) {
            setDemandeBornes(DemandeBornes(livre.id, true))
            return "Bornes du livre"
        }
        appliquerReglagesCapture()
        setLiveCaptureMode(true)
        demarrerGuidage()
        // Read after demarrerGuidage(); if null, or premierFolio is unknown, the capture summary
        // is spoken instead.
        val vue = guidageVue
        if (livre?.premierFolio != null && vue != null) {
            // reste stays null when dernierFolio is unknown, and then no page count is spoken.
            val reste = livre.dernierFolio?.let { manquantes(livre, pagesList, it).size }
            // The plural "s" is added only above 1, so 0 and 1 read "page".
            ttsManager?.speak("Capture guidée" + (reste?.let { ", $it page${if (it>1) "s" else ""} à saisir" } ?: "") +
                ". Ouvrez le livre ${phraseVue(vue)}.")
        } else bilanCapture()?.let { ttsManager?.speak(it.voix) }
        // With no active book the title inside the quotes is empty.
        return "Capture de « ${livre?.title ?: ""} »"
    }

    // Numéro d'une page : le numéro confirmé, sinon le numéro détecté.
    private fun numeroPage(p: PageEntity): Int? = p.confirmedPageNum ?: p.detectedPageNum
}
