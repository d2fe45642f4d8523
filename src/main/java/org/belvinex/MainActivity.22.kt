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
    /** Annonce vocale du couplage : dite une seule fois par démarrage. */
    private var appairageAnnonce = false

    private var serveurEcran      : ServeurEcran?        = null

    private var captureEngine     : CaptureEngine?       = null
    private var ecranSansFil      : EcranSansFil?        = null
    private var premierLancement  = false   // vrai quand la vérification est proposée pour la première fois
    private var ttsManager        : TtsManager?          = null
    private lateinit var db       : AppDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        val ctx = this

        org.belvinex.Reglages.init(this)
        loupeInverse             = org.belvinex.Reglages.loupeInverse
        loupeNoir                = org.belvinex.Reglages.loupePointNoir
        loupeAudioInverse        = org.belvinex.Reglages.loupeAudioInverse
        loupeAudioPageUnique     = org.belvinex.Reglages.loupeAudioPageUnique
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        db            = AppDatabase.getDatabase(ctx)

        Lexique.init(ctx)
        // Each repair has its own try so that a failing number repair still lets the page
        // correction run. Both run on the IO dispatcher, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try { ReparationNumeros.lancer(ctx) }                       // répare les numéros de page
            catch (e: Exception) { Log.w("Reparation", "réparation des numéros : ${e.message}") }
            try { CorrectionPagesEnregistrees.lancer(ctx) }             // corrige les pages enregistrées
            catch (e: Exception) { Log.w("Lexique", "correction des pages : ${e.message}") }
        }

        // A missing key keeps the current in-memory value.
        loupeGainLevel        = loupePrefs.getFloat("loupe_gain",            loupeGainLevel)
        loupePointNoir        = loupePrefs.getFloat("loupe_point_noir",      loupePointNoir)
        initSoundPool()  // charge les sons

        ttsManager = TtsManager(ctx)

        serveurEcran = ServeurEcran(
            context        = ctx,
            onStopAudio    = {
                ttsManager?.stop()
                ecranSansFil?.retourLectureSiPleinEcran()
            },
            onPlaySound    = { n ->
                when (n) { "next" -> playSoundZapUp(); "prev" -> playSoundZapUp(); else -> playSoundZapDown() }
            }
        ).apply {
            // Posted to the main looper so micOccupe is written on the main thread, whatever
            // thread fires surRelie.
            appairage.surRelie = { android.os.Handler(mainLooper).post { micOccupe = true } }
            demarrer()
        }

        lifecycleScope.launch {
            while (true) {
                // Indicateur « téléviseur relié » — d'après le serveur
                teleReliee = serveurEcran?.teleReliee == true
                // Annonce du couplage, une seule fois, tant qu'aucun appareil n'est encore relié
                val app = serveurEcran?.appairage
                // The flag is set before the 4 s wait, so later passes of the loop never repeat
                // the announcement. It is said only while initial pairing runs with no device
                // listed yet.
                if (!appairageAnnonce && app != null && app.initialeEnCours && app.liste().isEmpty()) {
                    appairageAnnonce = true
                    delay(4000)
                    val m = "Pour relier le téléviseur et la télécommande BelviNex, allumez-les maintenant : ils se relieront seuls."
                    ttsManager?.speak(m)
                }
                delay(2000)
            }
        }
        // Contexte de la télécommande — toutes les 300 ms (1 s quand elle est fermée)
        lifecycleScope.launch {
            var ctxPrec = ""   // contexte détecté à la boucle précédente
            while (true) {
                // ctxPrec takes this pass's context, so the book list reloads only on entry into
                // "livres". While the menu is closed it resets to "", so reopening straight onto
                // "livres" reloads it again.
                ctxPrec = if (telecommandeOuverte) {
                    val ecran = serveurEcran
                    ctxTeleTelecommande = if (ecran != null && ecran.teleReliee) ecran.contexteTele else ""
                    infoTeleTelecommande = if (ecran != null && ecran.teleReliee) ecran.infoTele else ""
                    // Liste des livres rafraîchie à l'entrée dans le contexte « livres »
                    if (ctxTeleTelecommande == "livres" && ctxPrec != "livres") {
                        // Books missing from the count map are shown with 0 pages.
                        val nb = withContext(Dispatchers.IO) { pageCountsByBook(this@MainActivity) }
                        livresTelecommande = books.map { b ->
                            MenusTele.Livre(b.id, b.title, nb[b.id] ?: 0, b.termine)
                        }
                    }
                    ctxTeleTelecommande
                } else ""
                // 300 ms while the remote menu is open, 1 s otherwise.
                delay(if (telecommandeOuverte) 300L else 1000L)  // menu fermé : sondage lent
            }
        }

        ecranSansFil = EcranSansFil(this).apply {
            // WebView calls must be made on the UI thread, so the disconnect callback posts there.
            // The script calls rendreFocus only if the page defines it.
            surDeconnexion = { android.os.Handler(mainLooper).post {
                (ecranSansFil?.webView)?.evaluateJavascript(
                    "(window.rendreFocus && window.rendreFocus())",
                    null
                )
            } }
            demarrer()
        }

        org.belvinex.Reglages.init(this)
        // Premier lancement : proposer la vérification une seule fois
        if (!org.belvinex.Reglages.verificationProposee) {
            // Saved at once, so the check is offered on this launch only.
            org.belvinex.Reglages.verificationProposee = true
            verificationOuverte      = true
            premierLancement         = true
        }
        // Mise à jour du panneau « Écran sans fil » toutes les 250 ms
        lifecycleScope.launch { while (true) { majEcranSansFil(); delay(250L) } }
        captureEngine = CaptureEngine(this).apply {
            // Video is only wanted outside reading mode.
            videoVoulue = { !Secrets.READING_MODE }
            // Falls back to speak when no TtsManager exists.
            surImageVideo = { m -> ttsManager?.speak(m) ?: speak(m) }
            surAnnonceDecor = { m -> ttsManager?.speakAfter(m, "Lecture reprise.") }
            onNewPage        = { page ->
                if (!Secrets.READING_MODE) {
                    markBookEligibleSuccess()
                    if (!collecteMuette && inExpertList) {
                        pagesExpert.add(PageResponse(page.id, page.pageNumber, page.text, TYPE_CONTENT, page.containsDigitPage, page.channel, page.vitesseDefilement))
                        pagesList = pagesExpert.toList()   // copie immuable pour la coroutine de lecture
                        // Recherche du titre en arrière-plan, seulement s'il n'est pas encore connu
                        if (titreLivre.isEmpty() && !titreEnCours) {
                            // Marked before launching, so pages arriving during the search do not
                            // start a second one. If both lookups return null, the title stays
                            // empty and the next page retries.
                            titreEnCours = true
                            lifecycleScope.launch(Dispatchers.Default) {
                                val t = Lexique.trouverTitreDansLesPages(pagesExpert, db) ?: TitresOcr.chercher(pagesExpert)
                                if (t != null) titreLivre = t
                                titreEnCours = false
                            }
                        }
                    }
                } else {
                    // Only the first page after arming, with nothing collected yet, switches into
                    // the list. Disarming here keeps the accelerometer from being activated twice.
                    if (lectureAutoArmee && !collecteMuette && pagesExpert.isEmpty()) {
                        inExpertList = true; lectureAutoArmee = false
                        org.belvinex.AccelerometreEcouteur.activer(this@MainActivity)
                    }
                }
            }
            // showSnackbar suspends, so each message runs in its own coroutine instead of blocking
            // the callback.
            onCaptureDiscarded   = { m, c -> lifecycleScope.launch { snackbarHostState.showSnackbar("$m  —  $c") } }
            onCaptureEmpty       = { consecutif -> if (!Secrets.READING_MODE) speak("Je n'ai rien lu. Centrez bien et appuyez sur Scan.") }
            onTraitementEnCours  = { lifecycleScope.launch { snackbarHostState.showSnackbar("← Traitement en cours — patientez… →") } }
            onMemeVue            = { lifecycleScope.launch { snackbarHostState.showSnackbar("← Déjà vue —  → tourner la page") } }
            onLimiteLite         = {
                lifecycleScope.launch { snackbarHostState.showSnackbar("← Limite atteinte — revenez à la page d'accueil → synchronisation") }
                speak("Limite atteinte. Revenez à la page d'accueil pour synchroniser.")
            }
            onPagesTraitees = { n -> lifecycleScope.launch { snackbarHostState.showSnackbar("$n pages traitées") } }
            onPrise  = { if (!Secrets.READING_MODE) isScanning = true }
            onReprise = {
                isScanning = false
            }
            onPagesKept = { ttsManager?.speak("Pages enregistrées.") }
            onFramingWarning = { m, _ -> ttsManager?.speak(m) }
            onFramingDriftWarning = { m, _ -> ttsManager?.speak(m) }
        }

        lifecycleScope.launch {
            // If no book is stored, the list is reloaded before the first one is opened.
            var allBooks = withContext(Dispatchers.IO) { org.belvinex.allBooks(this@MainActivity) }
            if (allBooks.isEmpty()) {
                val firstBookId = withContext(Dispatchers.IO) { org.belvinex.firstBookId(this@MainActivity) }
                allBooks = withContext(Dispatchers.IO) { org.belvinex.reloadBooks(this@MainActivity) }
            }
            val book   = allBooks.first()
            withContext(Dispatchers.IO) { org.belvinex.openBook(this@MainActivity, book) }
            val pages  = withContext(Dispatchers.IO) { org.belvinex.loadPages(this@MainActivity, book) }
            // Shared state is assigned back on the main thread once all IO work is done. The
            // capture engine gets the book id only after the book is opened.
            books      = allBooks; activeBook = book; pagesList = pages
            captureEngine?.bookId = book.id
        }

        setContent { Unit }
    }

}
