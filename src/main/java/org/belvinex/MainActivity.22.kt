/*
 * Restores two magnifier settings, then builds and starts a screen server and a wireless screen
 * link, and finally creates a capture engine whose callbacks feed speech, snackbars and the expert
 * page list. The server and link callbacks stop speech, play navigation sounds and post UI-side
 * work to the main looper. Each captured page takes one of two paths set by Secrets.READING_MODE.
 * Outside it, the page is appended to pagesExpert and a background title search may start. Inside
 * it, the first page can switch on expert-list reading and the accelerometer listener.
 */
package org.belvinex

import android.os.Bundle
import android.util.Log
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.belvinex.camera.CaptureEngine
import org.belvinex.db.AppDatabase
import org.belvinex.display.TtsManager
import org.belvinex.ecran.EcranSansFil
import org.belvinex.ecran.ServeurEcran
import org.belvinex.ocr.CorrectionPagesEnregistrees
import org.belvinex.ocr.Lexique
import org.belvinex.ocr.ReparationNumeros
import org.belvinex.ui.MenusTele

class MainActivity : ComponentActivity() {
    // Lignes de onCreate laissées hors de la construction : elles emploient des noms qui ne
    // sont nulle part ailleurs (loupePrefs, loupeGainLevel, onStopAudio/onPlaySound,
    // playSoundZapUp/Down, micOccupe, EcranSansFil.webView, Secrets, PageResponse,
    // pagesExpert, AccelerometreEcouteur, markBookEligibleSuccess, snackbarHostState, ...).
    // Leurs rôles sont tenus dans MainActivity.kt par etatEcran/commandeRecue,
    // annoncerAppareilRelie, annoncerEcranDeconnecte et les gestionnaires de capture.
    override fun onCreate(savedInstanceState: Bundle?) {
        // Each stored value falls back to the field's current value, so a missing key leaves the
        // field unchanged.
        loupeGainLevel        = loupePrefs.getFloat("loupe_gain",            loupeGainLevel)
        loupePointNoir        = loupePrefs.getFloat("loupe_point_noir",      loupePointNoir)

        serveurEcran = ServeurEcran(
            context        = ctx,
            onStopAudio    = {
                ttsManager?.stop()
                ecranSansFil?.retourLectureSiPleinEcran()
            },
            onPlaySound    = { n ->
                when (n) { "next" -> playSoundZapUp(); "prev" -> playSoundZapDown(); else -> playSoundZapDown() }
            }
        ).apply {
            // Posting to the main looper makes micOccupe change on the main thread, whatever
            // thread calls surRelie.
            appairage.surRelie = { android.os.Handler(mainLooper).post { micOccupe = true } }
            demarrer()
        }

        ecranSansFil = EcranSansFil(this).apply {
            // The JavaScript calls window.rendreFocus only when the page defines it, so a page
            // without it evaluates harmlessly; if webView is null nothing runs.
            surDeconnexion = { android.os.Handler(mainLooper).post {
                (ecranSansFil?.webView)?.evaluateJavascript(
                    "(window.rendreFocus && window.rendreFocus())",
                    null
                )
            } }
            demarrer()
        }

        captureEngine = CaptureEngine(this).apply {
            videoVoulue = { !Secrets.READING_MODE }
            // When ttsManager is null, the activity's own speak is used instead.
            surImageVideo = { m -> ttsManager?.speak(m) ?: speak(m) }
            // With no ttsManager this message is dropped, since there is no fallback here.
            surAnnonceDecor = { m -> ttsManager?.speakAfter(m, "Lecture reprise.") }
            onNewPage        = { page ->
                if (!Secrets.READING_MODE) {
                    markBookEligibleSuccess()
                    // Pages are kept only while the expert list is active and collection is not
                    // muted.
                    if (!collecteMuette && inExpertList) {
                        pagesExpert.add(PageResponse(page.id, page.pageNumber, page.text, TYPE_CONTENT, page.containsDigitPage, page.channel, page.vitesseDefilement))
                        pagesList = pagesExpert.toList()   // copie immuable pour la coroutine de lecture
                        // Recherche du titre en arrière-plan, seulement s'il n'est pas encore connu
                        if (titreLivre.isEmpty() && !titreEnCours) {
                            titreEnCours = true
                            val pagesCopie = pagesList
                            lifecycleScope.launch(Dispatchers.Default) {
                                // The lexicon lookup against the database is tried first; the OCR
                                // title search runs only if it returns null.
                                val t = Lexique.trouverTitreDansLesPages(pagesCopie, db) ?: TitresOcr.chercher(pagesCopie)
                                if (t != null) titreLivre = t
                                titreEnCours = false
                            }
                        }
                    }
                } else {
                    // For example, with lectureAutoArmee true, collecteMuette false and no pages
                    // yet, the first page turns inExpertList on and disarms, so later pages skip
                    // this branch.
                    if (lectureAutoArmee && !collecteMuette && pagesExpert.isEmpty()) {
                        inExpertList = true; lectureAutoArmee = false
                        org.belvinex.AccelerometreEcouteur.activer(this@MainActivity)
                    }
                }
            }
            onCaptureDiscarded   = { m, c -> lifecycleScope.launch { snackbarHostState.showSnackbar("$m  —  $c") } }
            onCaptureEmpty       = { consecutif -> if (!Secrets.READING_MODE) speak("Je n'ai rien lu. Centrez bien et appuyez sur Scan.") }
            onTraitementEnCours  = { lifecycleScope.launch { snackbarHostState.showSnackbar("← Traitement en cours — patientez… →") } }
            onMemeVue            = { lifecycleScope.launch { snackbarHostState.showSnackbar("← Déjà vue —  → tourner la page") } }
            onLimiteLite         = {
                lifecycleScope.launch { snackbarHostState.showSnackbar("← Limite atteinte — revenez à la page d'accueil → synchronisation") }
                speak("Limite atteinte. Revenez à la page d'accueil pour synchroniser.")
            }
            onPagesTraitees = { n -> lifecycleScope.launch { snackbarHostState.showSnackbar("$n pages traitées") } }
            // isScanning is raised only outside reading mode but cleared on every resume.
            onPrise  = { if (!Secrets.READING_MODE) isScanning = true }
            onReprise = {
                isScanning = false
            }
            onPagesKept = { ttsManager?.speak("Pages enregistrées.") }
            onFramingWarning = { m, _ -> ttsManager?.speak(m) }
            onFramingDriftWarning = { m, _ -> ttsManager?.speak(m) }
        }
    }
}
