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
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager
import org.belvinex.ecran.ServeurEcran

class MainActivity : ComponentActivity() {

    internal var captureEngine: CaptureEngine? = null
    private var guidageRattrapage = false
    private var rattrapageListe: List<Int>? = null
    @Volatile
    internal var repriseNumero = 0
    private var retourCliches: Int? = null
    private var serveurEcran: ServeurEcran? = null
    internal var ttsManager: TtsManager? = null

    /** Vrai quand la lecture vient de la capture en direct :
     *  la touche verte retourne alors à la capture. */
    private var lectureDepuisCapture by mutableStateOf(false)

    /** Numéro du cliché d'où vient la lecture, ou null hors de cette lecture. */
    private var lectureDepuisCliche by mutableStateOf<Int?>(null)

    /** Cliché à rouvrir après retour de la lecture, ou null. */
    private var clicheARouvrir by mutableStateOf<Int?>(null)

    /** Cliché suivant, ou null. */
    private var clicheSuivant by mutableStateOf<Int?>(null)

    /** Supprime les pages du livre actif et repart d'une ardoise vierge. */
    private fun effacerLivreActif() {
        val book = activeBook ?: return
        // Accès à la base hors du fil principal.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { effacerPagesLivre(book) }
            // The in-memory state is cleared only after the database deletion has finished.
            pagesList = emptyList()
            setLastCapturedPage(null)
            currentPageIdx = 0
        }
    }

    /** L'écran que voit actuellement l'utilisateur. */
    private fun ecranCourant(): String = when {
        // The first matching test wins, so cover and resume screens take precedence over mode
        // flags that may still be set.
        couvertureEcran != null -> "couverture"
        repriseEcran != null -> "reprise"
        isReadingMode -> "lecture"
        isLiveCaptureMode || isFramingMode -> "capture"
        isMagnifierMode -> "loupe"
        isDirectReadingMode -> "loupeocr"
        isLibraryMode || isParametresMode || isLivreMenu -> "autre"
        else -> "accueil"
    }

    /** Inverse le réglage « une page » de la LoupeAudio et annonce le nouvel
     *  état, sur la télécommande si elle le reçoit, sinon par la synthèse vocale. */
    private fun basculerPageUniqueLoupeAudio(): String {
        loupeAudioPageUnique = !loupeAudioPageUnique
        Reglages.loupeAudioPageUnique = loupeAudioPageUnique
        val annonce = if (loupeAudioPageUnique) "Une page" else "Deux pages"
        // Speech is the fallback both when there is no screen server and when the send returns
        // false.
        if (serveurEcran?.envoyerATele("dire_$annonce") != true) ttsManager?.speak(annonce)
        return annonce
    }

    /** Libère la lecture directe si elle est en cours de lecture. */
    private fun libererLectureDirecte() {
        // Only this exact status is reset; any other status is kept.
        if (directReadingStatus == "Lecture\u2026") {
            directReadingStatus = ""
            setDirectReadingBusy(false)
        }
    }

    /** Après le traitement de pages capturées en direct, passe en lecture sur la
     *  première et l'annonce. La touche verte ramène alors à la capture. */
    private fun lirePagesTraitees(list: List<PageEntity>) {
            // The guard returns when there is no capture engine or batch processing is on. Reading
            // opens only with an engine whose batch processing is off.
            if (captureEngine?.isBatchProcessingEnabled() != false) return
            if (!isLiveCaptureMode || repriseEcran != null || couvertureEcran != null) return
            if (guidageRattrapage && rattrapageListe != null) return
            // The list must not be empty: first() is called on it here or below.
            val bookId = activeBook?.id ?: list.first().bookId
            lifecycleScope.launch {
                pagesList = withContext(Dispatchers.IO) { chargerPagesLivre(bookId) }
                val index = pagesList.indexOfFirst { it.id == list.first().id }
                // Capture mode is checked again because the user may have left capture while pages
                // were loading. A negative index means the first page is missing from the reloaded
                // list.
                if (index < 0 || !isLiveCaptureMode) return@launch
                isLiveCaptureMode = false
                lectureDepuisCapture = true
                currentPageIdx = index
                isReadingMode = true
                val folios = list.mapNotNull { folioDe(it) }
                val annonce = when {
                    folios.isEmpty() -> "Page enregistrée"
                    // With folios 12 and 13 the announcement reads "Pages 12 et 13". Pages without
                    // a folio are left out of the list.
                    folios.size == 1 -> "Page ${folios[0]}"
                    else -> "Pages " + folios.joinToString(" et ")
                }
                ttsManager?.speak("$annonce. Touche verte : retour à la capture.")
            }
    }

    /** Supprime la page en cours de lecture, avec confirmation sonore. */
    private fun supprimerPageCourante(): String {
        val page = pagesList.getOrNull(currentPageIdx) ?: return "Aucune page"
        val numero = folioDe(page)
        val nom = if (numero != null) "Page $numero" else "Page sans numéro"
        // Arrêt immédiat de la lecture en cours, puis accès disque dans l'IO.
        ttsManager?.stop()
        setTtsSpeaking(false); setMotParle(null)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { supprimerPageEnBase(page) }
            val bookId = activeBook?.id ?: page.bookId
            pagesList = withContext(Dispatchers.IO) { rechargerPages(bookId) }
            repriseNumero++
            if (pagesList.isEmpty()) {
                isReadingMode = false
                ttsManager?.speak("$nom supprimée. Le livre n'a plus de page.")
            } else {
                // This keeps the index inside the shorter list. Deleting page index 4 of 5 leaves
                // 4 pages, so the index becomes 3.
                currentPageIdx = currentPageIdx.coerceIn(0, pagesList.size - 1)
                ttsManager?.speak("$nom supprimée.")
            }
        }
        // This returns before the deletion has actually run in the coroutine.
        return "$nom supprimée"
    }

    /** Rouvre les clichés sur celui d'où venait la lecture. */
    private fun retourClichesApresLecture() {
        val numero = lectureDepuisCliche ?: return
        // The field is cleared first, so a second call returns without acting.
        lectureDepuisCliche = null
        ttsManager?.stop(); setTtsSpeaking(false)
        isReadingMode = false
        clicheARouvrir = numero
        setClichesOuverts(true)
    }

    /** Clôt la lecture ouverte depuis la capture pour reprendre la capture.
     *  N'agit qu'en tel contexte. */
    private fun retourCaptureApresLecture(): Boolean {
        // False lets the caller handle the green key some other way.
        if (!lectureDepuisCapture) return false
        lectureDepuisCapture = false
        ttsManager?.stop(); setTtsSpeaking(false)
        isReadingMode = false
        reprendreCapture()
        return true
    }

    /** Retour à l'accueil : clôt modes/lectures/réglage et coupe la voix. */
    private fun allerAccueil() {
        lectureDepuisCapture = false; lectureDepuisCliche = null; clicheARouvrir = null
        retourCliches = null
        rattrapageListe = null
        desarmerDeclenchementManquantes()
        if (repriseEcran != null) fermerReprise()
        couvertureEcran = null
        ttsManager?.stop(); setTtsSpeaking(false)
        libererLectureDirecte()
        isReadingMode = false
        isLiveCaptureMode = false; isFramingMode = false
        isMagnifierMode = false; isDirectReadingMode = false
        isLibraryMode = false; isParametresMode = false
        isLivreMenu = false
        setReglageLoupe(null)
    }

}
