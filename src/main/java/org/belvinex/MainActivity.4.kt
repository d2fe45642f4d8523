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
import org.belvinex.display.TtsManager
import org.belvinex.ocr.BatchProcessor
import org.belvinex.ocr.PagesDouteuses
import org.belvinex.ui.Cliche

class MainActivity : ComponentActivity() {

    var captureEngine: CaptureEngine? = null

    // Déduplication : horodatage de la dernière photo demandée. Toute nouvelle
    // demande dans les 600 ms est ignorée, pour absorber un double appui
    // involontaire.
    private var lastPedalTriggerAt: Long = 0

    // ── Recapture d'une page déjà capturée ───────────────────────────────────
    // Le lecteur rephotographie la page, le moteur traite la photo et la carte
    // de recapture reste affichée jusqu'à la fin de la reprise. Annuler ferme
    // la reprise et rend au moteur son mode de traitement d'origine.
    private class RepriseEcran(
        val folio: Int?,
        val message: String,
        val traitement: Boolean,
        val forcable: Boolean = false,
    )

    @Volatile var repriseNumero = 0
        private set
    private var repriseSauvegarde: Boolean? = null
    private var retourCliches: Int? = null
    private var ttsManager: TtsManager? = null

    var couvertureEcran: CouvertureEcran? by mutableStateOf(null)

    private fun recapturerPage(): String {
        val engine = captureEngine ?: return "Caméra indisponible"
        if (!isReadingMode) return "Pas en lecture"
        if (repriseEcran != null) return "Recapture déjà ouverte"
        val page = pagesList.getOrNull(currentPageIdx) ?: return "Aucune page"
        ttsManager?.stop()
        ttsSpeaking = false; motParle = null
        val folio = page.confirmedPageNum ?: page.detectedPageNum
        // The engine's batch mode is saved here so that fermerReprise can restore it after the
        // recapture ends.
        repriseSauvegarde = engine.isBatchProcessingEnabled
        engine.isBatchProcessingEnabled = false
        engine.autoCaptureMode = false
        engine.bookId = activeBook?.id ?: page.bookId
        Reglages.zoomRegle?.let { engine.zoom = it }
        Reglages.expositionReglee?.let { engine.exposure = it }
        // The engine gets every page from the same capture as the current page, along with the
        // page being redone.
        engine.reprise = CaptureEngine.Reprise(
            pagesList.filter { it.captureId == page.captureId },
            page,
        )
        val ou = folio?.let { "la page $it" } ?: "la page à reprendre"
        val annonce = "Ouvrez le livre à $ou, puis appuyez sur PHOTO."
        repriseEcran = RepriseEcran(folio, annonce, traitement = false)
        ttsManager?.speak("Recapture. $annonce")
        return "Recapture de ${folio?.let { "la page $it" } ?: "la page"}"
    }

    private fun photoReprise(): String {
        val ecran = repriseEcran ?: return "Pas de recapture"
        if (ecran.traitement) return "Photo déjà en traitement"
        val engine = captureEngine ?: return "Caméra indisponible"
        if (!engine.cameraActive) return "Caméra pas prête"
        val now = System.currentTimeMillis()
        // Only accepted requests move the timestamp, so repeated presses inside the 600 ms window
        // never extend it. A press at 1000 ms locks presses until 1600 ms.
        if (now - lastPedalTriggerAt < 600L) return "Photo déjà en cours"
        lastPedalTriggerAt = now
        ttsManager?.stop()
        BatchProcessor.oublierEcartees()
        // Setting traitement to true blocks another photo, a forced save and a cancel until
        // finReprise replaces this card.
        repriseEcran = RepriseEcran(ecran.folio, "Photo prise : traitement en cours…", traitement = true)
        engine.onPedalPressed()
        return "Photo"
    }

    private fun forcerReprise(): String {
        val ecran = repriseEcran ?: return "Pas de recapture"
        // A forced save needs a result that allowed it and no processing already running.
        if (ecran.traitement || !ecran.forcable) return "Rien à enregistrer"
        val engine = captureEngine ?: return "Pas de recapture"
        val depart = engine.reprise?.pageLue ?: return "Pas de recapture"
        ttsManager?.stop()
        repriseEcran = RepriseEcran(ecran.folio, "Enregistrement de la nouvelle photo…", traitement = true)
        lifecycleScope.launch {
            // The save runs on the IO dispatcher. finReprise is then called back on the lifecycle
            // scope's main dispatcher.
            val resultat = withContext(Dispatchers.IO) { forcerPhoto(depart) }
            finReprise(resultat)
        }
        return "Enregistrée quand même"
    }

    private fun fermerReprise() {
        BatchProcessor.oublierEcartees()
        captureEngine?.let { engine ->
            engine.reprise = null
            repriseSauvegarde?.let { engine.isBatchProcessingEnabled = it }
        }
        repriseSauvegarde = null
        repriseEcran = null
        // Every closed recapture and every reload without a card increments this counter. It is
        // volatile so other threads see the new value.
        repriseNumero++
    }

    private fun annulerReprise(): String {
        val ecran = repriseEcran ?: return "Pas de recapture"
        // A recapture that is processing cannot be cancelled. The card and the engine settings
        // stay as they are.
        if (ecran.traitement) return "Traitement en cours, patientez"
        fermerReprise()
        ttsManager?.speak("Recapture annulée.")
        retourCliches?.let { captureId ->
            retourCliches = null
            lectureDepuisCliche = null
            isReadingMode = false
            clicheARouvrir = captureId
            clichesOuverts = true
        }
        return "Recapture annulée"
    }

    /** Reprend la première page du cliché qui n'est pas déclarée blanche. */
    private fun recapturerCliche(c: Cliche) {
        // This falls back to the first page when every page is declared blank. A cliché with no
        // pages does nothing.
        val page = c.pages.firstOrNull { !PagesDouteuses.blancheDeclaree(it) }
            ?: c.pages.firstOrNull() ?: return
        val idx = pagesList.indexOfFirst { it.id == page.id }
        if (idx < 0) return
        clichesOuverts = false
        clicheARouvrir = null
        lectureDepuisCapture = false
        lectureDepuisCliche = c.capture.id
        retourCliches = c.capture.id
        currentPageIdx = idx
        isReadingMode = true
        val annonce = recapturerPage()
        // A null card means recapturerPage refused. The cliché view is reopened and the refusal
        // reason is spoken.
        if (repriseEcran == null) {
            retourCliches = null
            lectureDepuisCliche = null
            isReadingMode = false
            clicheARouvrir = c.capture.id
            clichesOuverts = true
            ttsManager?.speak("$annonce.")
        }
    }

    private fun finReprise(r: BatchProcessor.ResultatReprise) {
        val ecran = repriseEcran
        // Reprise pas terminée : la raison s'énonce, la carte reste et le
        // lecteur peut photographier à nouveau.
        if (ecran != null && !r.terminee) {
            // forcable comes from the result, so a forced save is offered only after a failed
            // attempt that allows it.
            repriseEcran = RepriseEcran(ecran.folio, r.message, traitement = false, r.forcable)
            ttsManager?.speak(r.message)
            return
        }
        val id = activeBook?.id ?: return
        lifecycleScope.launch {
            val liste = withContext(Dispatchers.IO) { chargerPages(id) }
            // The displayed page is read before the list is replaced, so it can be found again by
            // id.
            val avant = pagesList.getOrNull(currentPageIdx)
            pagesList = liste
            if (ecran == null) {
                // Pas de carte de recapture : on reste sur la page qu'on lisait.
                currentPageIdx = avant
                    ?.let { av -> liste.indexOfFirst { it.id == av.id }.takeIf { it >= 0 } }
                    ?: currentPageIdx.coerceIn(0, (liste.size - 1).coerceAtLeast(0))
                repriseNumero++
                return@launch
            }
            // Reprise terminée : retour à la page indiquée par le résultat,
            // sinon à la page de même folio, sinon celle qui était à l'écran.
            val repriseIdx = r.pageIdRetour
                ?.let { id -> liste.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
                ?: ecran.folio?.let { folio ->
                    liste.indexOfFirst { (it.confirmedPageNum ?: it.detectedPageNum) == folio }
                        .takeIf { it >= 0 }
                }
                ?: currentPageIdx.coerceIn(0, (liste.size - 1).coerceAtLeast(0))
            currentPageIdx = repriseIdx
            // fermerReprise runs after the index is set, so the restored view opens on the
            // recaptured page.
            fermerReprise()
            ttsManager?.speak(r.message)
            // Retour aux clichés si la reprise en venait, sur le cliché de la
            // page reprise.
            retourCliches?.let { captureId ->
                retourCliches = null
                lectureDepuisCliche = null
                isReadingMode = false
                // This prefers the cliché holding the returned page and otherwise keeps the cliché
                // the recapture came from.
                clicheARouvrir = liste.firstOrNull { it.id == r.pageIdRetour }?.captureId
                    ?: captureId
                // Bumping the version makes the cliché view reload with the new capture.
                clichesVersion++
                clichesOuverts = true
                return@launch
            }
            isReadingMode = true
            // Bruit de page, comme en tournant soi-même.
            playPageTurnSound()
        }
    }
    /**
     * An unknown id or a blank title both give "sans titre".
     */
    fun titreDuLivre(id: Int): String =
        books.firstOrNull { it.id == id }?.title?.takeIf { it.isNotBlank() } ?: "sans titre"

}
