/*
 * Runs the whole app from one Android activity. Every screen, dialog and mode flag is Compose
 * state held here, and Racine picks the screen to draw from those flags in a fixed priority order.
 * Camera work goes through a CaptureEngine whose callbacks, wired in onCreate, reload pagesList,
 * drive the guided capture (viserPage, guidageApresPhoto, guidageApresResultat), close retakes
 * through finReprise and open reading once a page is processed. Paired devices reach the activity
 * through a ServeurEcran: etatEcran builds the state it publishes, and commandeDistante runs each
 * incoming command on the UI thread and waits at most two seconds for the reply. Database and file
 * access is generally wrapped in withContext(Dispatchers.IO) inside lifecycleScope coroutines,
 * with results written back to state after the block returns. Backup restore and the
 * phone-to-phone library transfer both stop the screen server while files are replaced, then
 * restart the process.
 */
package org.belvinex

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.RectF
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.camera.CaptureEngine
import org.belvinex.db.AppDatabase
import org.belvinex.db.BookEntity
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager
import org.belvinex.ecran.Appairage
import org.belvinex.ecran.EcranSansFil
import org.belvinex.ecran.ServeurEcran
import org.belvinex.ocr.BatchProcessor
import org.belvinex.ocr.Cesure
import org.belvinex.ocr.Chrono
import org.belvinex.ocr.CorrectionPagesEnregistrees
import org.belvinex.ocr.Lexique
import org.belvinex.ocr.PagesDouteuses
import org.belvinex.ocr.ReparationNumeros
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.input.pointer.pointerInput
import org.belvinex.ui.BookLibraryScreen
import org.belvinex.ui.CameraPreview
import org.belvinex.ui.TelecommandeTele
import org.belvinex.ui.VerificationTelephone
import org.belvinex.ui.Cliche
import org.belvinex.ui.LectureOCRTheme
import org.belvinex.ui.MenusTele
import org.belvinex.ui.MotParle
import org.belvinex.ui.ReaderKeyAction

class MainActivity : ComponentActivity() {
    // moteur de capture (nul quand la caméra est fermée)
    var captureEngine: CaptureEngine? = null

    // synthèse vocale des messages de fin de capture
    var ttsManager: TtsManager? = null

    // Folios attendus à la guidée et liste de rattrapage
    private var guidageVue: List<Int>? = null
    /**
     * guidageVue (just above) holds the one or two folios currently targeted by guided capture, or
     * null when nothing is targeted. rattrapageListe is non-null only during a session that
     * photographs the missing folios of a finished batch. saisirManquantes sets it; finDeCapture,
     * allerAccueil and viserPage clear it once every listed folio is saved.
     */
    private var rattrapageListe: List<Int>? = null

    // --- Mode de l'écran et état partagé des écrans (état Compose) ---
    var isReadingMode by mutableStateOf(false)
    /**
     * The mode flags are independent booleans, so several can be true at once. Racine and
     * ecranCourant resolve this by testing them in a fixed order, and allerAccueil resets all of
     * them together.
     */
    var isLiveCaptureMode by mutableStateOf(false)
    var isFramingMode by mutableStateOf(false)
    var isMagnifierMode by mutableStateOf(false)
    var isDirectReadingMode by mutableStateOf(false)
    var isLibraryMode by mutableStateOf(false)
    var isParametresMode by mutableStateOf(false)
    var isLivreMenu by mutableStateOf(false)
    // Loupe audio (lecture directe) : occupation, statut, texte lu et images
    var isDirectReadingBusy by mutableStateOf(false)
    /**
     * The literal "Lecture…" marks reading aloud in progress. lireTexteLoupeAudio sets it, and
     * commandeDistante and libererLectureDirecte compare against that exact text to tell reading
     * apart from a capture that is still running.
     */
    var directReadingStatus by mutableStateOf("")
    /**
     * Text recognised by the audio magnifier, split into a left part and a right part.
     * lireTexteLoupeAudio speaks them in that order, and etatEcran joins the non-blank parts with
     * a blank line between them.
     */
    var directReadingText by mutableStateOf<TexteLectureDirecte?>(null)
    /**
     * Bitmaps of the last audio-magnifier shot. nouvelleCaptureLoupeAudio recycles both before it
     * clears them, so a screen must not keep drawing an old reference after a new capture starts.
     */
    var directReadingBitmap by mutableStateOf<Bitmap?>(null)
    var directReadingVerifyBitmap by mutableStateOf<Bitmap?>(null)
    var contrastePourOcrActive by mutableStateOf(true)
    var isDirectReadingVisualMode by mutableStateOf(false)
    // Loupe : réglage affiché ("noir", ...), inversion et point noir (0..200)
    var reglageLoupe by mutableStateOf<String?>(null)
    /**
     * loupeInverse and loupeNoir are loaded from Reglages in onCreate and written back whenever a
     * remote command changes them. loupeNoir moves in steps of 8 and is clamped to 0..200.
     */
    var loupeInverse by mutableStateOf(true)
    var loupeNoir by mutableIntStateOf(64)

    /** Ouvre le réglage [kind] de la loupe. */
    fun ouvrirReglageLoupe(kind: String) { reglageLoupe = kind }

    // --- Affichage et fin du traitement d'un lot ---

    /** Bilan d'un lot de photos. */
    private class BilanLot(
        val photos: Int,           // photos du lot
        val pages: Int,            // pages du lot
        val de: Int?,              // n° de la 1re page du lot
        val a: Int?,               // n° de la dernière page du lot
        val manquantes: List<Int>, // folios manquants
    )

    /** Retour à l'accueil à la fin du lot en cours de traitement. */
    var retourAccueilApresLot by mutableStateOf(false)

    /** Un lot est en traitement tant que le retour à l'accueil est armé. */
    internal val lotEnTraitement: Boolean
        get() = retourAccueilApresLot

    /** Dernier bilan de lot. */
    private var bilanLot by mutableStateOf<BilanLot?>(null)

    // --- texte qui dit où en est le lot (utilisé par le voile de traitement)
    private fun libelleTraitement(): String {
        // Returns an empty string when no batch is running; VoileTraitement then shows the step
        // label instead. Example: rank 3 of 10 at step 2 gives "Page 3/10 · étape 2".
        if (!lotEnTraitement) return ""
        // Chrono.etat is null between the launch of the batch and the first progress report, so
        // the label falls back to a preparation message.
        val e = Chrono.etat.value ?: return "Préparation du traitement…"
        // étape de fin de lot : libellé propre
        if (e.finDeLot) return "${e.libelle}…"
        // Step 0 is left out of the label, so the first step of a page shows only "Page r/t".
        val suite = if (e.etape > 0) " · étape ${e.etape}" else ""
        return "Page ${e.rang}/${e.total}$suite"
    }

    /**
     * Avancement global du lot pour la barre : [Chrono.fraction] est déjà la part
     * du lot accomplie (page courante comprise), bornée entre 0 et 1.
     */
    private fun avancementTraitement(): Float {
        // -1 means "no bar". ProgressionTraitement draws the bar only for values of 0 or more, and
        // the same value is also passed to the screen server through etatEcran.
        if (!lotEnTraitement) return -1f
        val e = Chrono.etat.value ?: return -1f
        // fin de lot : la barre suit la progression propre de l'étape
        if (e.finDeLot) return e.avancement
        // Chrono.fraction() already counts the finished pages: rank 3 of 10 with the current page
        // half done gives (2 + 0.5) / 10 = 0.25.
        return Chrono.fraction().coerceIn(0f, 1f)
    }

    /** Affichage du traitement : voile noir pleine page + indicateur de travail. */
    @Composable
    internal fun VoileTraitement() {
        // Collecting the flow recomposes the veil on each Chrono update. libelleTraitement and
        // avancementTraitement then read the same value directly through Chrono.etat.value.
        val e = Chrono.etat.collectAsState().value
        // Passing this interaction source with a null indication makes the click below absorb
        // touches without showing a ripple.
        val interaction = remember { MutableInteractionSource() }
        // The 0.75 alpha keeps the screen faintly visible behind the black veil while the
        // clickable modifier blocks input to it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.75f))
                // avaler les gestes pour que rien ne passe sous le voile
                .clickable(interactionSource = interaction, indication = null) {},
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("TRAITEMENT EN COURS", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text("Patientez : les boutons reviennent à la fin.",
                    modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                    color = Color.LightGray, fontSize = 18.sp)
                // A null state means the batch has not reported progress yet, so a plain
                // preparation line stands in for the progress block.
                if (e != null) {
                    ProgressionTraitement(e)
                } else {
                    Text("Préparation du traitement…", color = Color.Yellow,
                        fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    /** Avancement du lot sous le voile : libellé de l'étape et barre de progression. */
    @Composable
    private fun ProgressionTraitement(e: Chrono.Etat) {
        // libelleTraitement returns an empty string when lotEnTraitement is false, so the label
        // then falls back to the step's own libelle followed by an ellipsis.
        Text(libelleTraitement().ifEmpty { "${e.libelle}…" }, color = Color.Yellow,
            fontSize = 20.sp, fontWeight = FontWeight.Bold)
        val f = avancementTraitement()
        // avancementTraitement returns -1 when there is no batch or no Chrono state, and the bar
        // is then left out.
        if (f >= 0f) LinearProgressIndicator(progress = { f },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(10.dp), color = Color.Yellow)
    }

    /** Fin de capture : traite les photos prises, ou ferme la caméra si rien n'est attendu. */
    internal fun finDeCapture(): String {
        // The returned phrase is the reply sent back to a remote "fin" command. With no camera
        // engine, the method does nothing else.
        val engine = captureEngine ?: return "caméra fermée"
        // Read before oublierBilanLot so that the zero-pending branch and the final message both
        // use the count taken at the start.
        val pending = engine.capturesEnAttente
        // Oublier le bilan du lot précédent
        engine.oublierBilanLot()
        // No photo is waiting. The method ends the current capture session: it disarms auto
        // capture, reports a catch-up session or an interrupted guided capture, and returns home.
        if (pending == 0) {
            // Saisie auto sans rien à traiter : se désarmer
            if (engine.isAutoCaptureEnabled) engine.setAutoCaptureMode(false)
            // Folio où la guidée reprendra
            val attendu = guidageVue?.firstOrNull()
            // Session de rattrapage : compter les folios toujours absents
            val rattrapage = rattrapageListe
            if (rattrapage != null) {
                // Counts the catch-up folios that still match no page in pagesList. Example: list
                // [12, 15] where a page with folio 12 now exists gives 1.
                val restantes = rattrapage.count { n -> pagesList.none { folioDe(it) == n } }
                // rattrapageListe and guidageTexte are cleared before allerAccueil, and the
                // announcement is spoken after it, because allerAccueil stops TTS.
                rattrapageListe = null
                guidageTexte = null
                desarmerDeclenchementManquantes()
                allerAccueil()
                val message = if (restantes > 0)
                    "Saisie des pages manquantes interrompue : il en reste $restantes."
                else "Fin de capture."
                ttsManager?.speak(message)
                return message
            }
            // attendu was read before this call, so the resume folio survives the return home and
            // can still be announced.
            allerAccueil()
            if (attendu != null) {
                val message = "Capture guidée interrompue. Elle reprendra à la page $attendu."
                ttsManager?.speak(message)
                return message
            }
            return "Aucune photo en attente"
        }
        // Le retour à l'accueil s'arme au lancement du lot
        retourAccueilApresLot = true
        // From here lotEnTraitement is true: the processing veil covers Racine, onKeyDown swallows
        // every key except HOME, and commandeDistante refuses most commands until
        // retourAccueilApresLot is reset.
        engine.processPendingBatch()
        return "Fin de capture : traitement de $pending photo(s)"
    }

    /**
     * Builds the summary of the batch that just finished. It needs an active book, reloads that
     * book's pages from the database on IO, and either returns home or shows DialogueBilanLot by
     * setting bilanLot.
     */
    suspend fun preparerBilanLot(photos: Int, pagesLot: Int) {
        val entity = activeBook ?: return
        pagesList = withContext(Dispatchers.IO) { db.pageDao().getPagesByBook(entity.id) }
        // Only pages with a confirmed or detected folio count here; pages without a number are
        // left out of the range.
        val folios = pagesList.mapNotNull { folioDe(it) }
        val dernier = folios.maxOrNull()
        // Sans dernière page reconnue, pas de détection des manquantes
        val manquantes = dernier?.let { manquantes(entity, pagesList, it) } ?: emptyList()
        val bilan = BilanLot(
            photos = photos,
            pages = pagesLot,
            de = entity.premierFolio ?: folios.minOrNull(),
            a = dernier,
            manquantes = manquantes
        )
        // Le compte de pages parlé est celui du lot photographié, pas de tout l'ouvrage
        val liste = if (bilan.de != null && bilan.a != null)
            " Pages ${bilan.de} à ${bilan.a}." else ""
        // With nothing missing, the method speaks and returns home without showing a dialog.
        // Otherwise bilanLot is set, Racine draws DialogueBilanLot, and the speech lists the
        // missing numbers when there are six or fewer.
        if (manquantes.isEmpty()) {
            // Rien à saisir : retour à l'accueil, sans dialogue à fermer
            allerAccueil()
            ttsManager?.speak("Capture traitée : $pagesLot page${if (pagesLot > 1) "s" else ""}.$liste Aucune page manquante.")
        } else {
            bilanLot = bilan
            ttsManager?.speak(
                "Capture traitée : $pagesLot page${if (pagesLot > 1) "s" else ""}.$liste " +
                        if (manquantes.isEmpty()) "Aucune page manquante."
                        else "Il manque ${manquantes.size} page${if (manquantes.size > 1) "s" else ""}" +
                                (if (manquantes.size <= 6) " : ${manquantes.joinToString(", ")}" else "") +
                                ". Bouton vert : les saisir. Bouton rouge : terminer."
            )
        }
    }

    /**
     * Runs from the green button of the batch summary. It consumes bilanLot, switches to live
     * capture if needed, resets the guidance counters, and starts a catch-up session that targets
     * the first missing folio with auto capture on.
     */
    internal fun saisirManquantes() {
        val bilan = bilanLot ?: return
        bilanLot = null
        // The dialog shows the green button only when pages are missing; an empty list simply
        // returns home.
        if (bilan.manquantes.isEmpty()) {
            allerAccueil()
            return
        }
        // Applies the saved zoom, exposure, batch and auto defaults only when live capture was not
        // already open. The batch and auto values it applies are then overridden by the steps
        // below.
        if (!isLiveCaptureMode) {
            appliquerReglagesCapture()
            isLiveCaptureMode = true
        }
        // Remise à zéro du guidage, puis visée des pages manquantes en capture automatique
        guidageTexte = null
        guidageDetail = ""
        guidageVue = null
        guidagePhotos.clear()
        guidageResultats = 0
        guidageSignales.clear()
        // Auto capture is switched on before targeting, so photos after the first are taken
        // without a button press, as the spoken instruction says.
        captureEngine?.setAutoCaptureMode(true)
        // rattrapageListe and guidageRattrapage must both be set before viserPage: with a null
        // start, viserPage picks a target only in catch-up mode, and rattrapageListe selects the
        // list it draws from.
        rattrapageListe = bilan.manquantes
        guidageRattrapage = true
        viserPage(null, dire = false)
        // guidageVue stays null when every listed folio is already covered, and then nothing is
        // spoken here.
        guidageVue?.let { vue ->
            ttsManager?.speak(
                "Saisie des pages manquantes. Ouvrez le livre ${phraseVue(vue)}. " +
                        "Première photo avec le bouton PHOTO, les suivantes partent seules."
            )
        }
    }

    /**
     * Clears the summary and returns home. It is used both by the red button and by dismissing the
     * dialog.
     */
    private fun terminerBilan() {
        bilanLot = null
        allerAccueil()
    }

    /**
     * A non-null value shows the single-page retake card. Racine gives it priority over every
     * screen except the cover screen, and the pedal keys then take retake photos only.
     */
    private var repriseEcran by mutableStateOf<RepriseEcran?>(null)

    internal var loupeAudioInverse by mutableStateOf(false)

    /**
     * Writable from outside only through basculerPageUniqueLoupeAudio, which also saves the value
     * in Reglages.
     */
    var loupeAudioPageUnique by mutableStateOf(false)
        private set

    /**
     * Dialogue de bilan d'une capture : nombre de photos et de pages obtenues,
     * plage saisie et pages manquantes, avec la saisie des manquantes ou la fin du bilan.
     */
    @Composable
    private fun DialogueBilanLot(bilan: BilanLot) {
        // Dismissing the dialog counts as finishing the summary, so it leads home like the red
        // button.
        Dialog(onDismissRequest = { terminerBilan() }) { ContenuBilanLot(bilan) }
    }

    @Composable
    private fun ContenuBilanLot(lot: BilanLot) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Color.Black)
                .border(2.dp, Color.White)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "BILAN DE LA CAPTURE",
                fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Telecommande.JAUNE
            )
            // The page range is shown only when both ends are known.
            val plage = if (lot.de != null && lot.a != null)
                "\nLivre saisi de la page ${lot.de} à la page ${lot.a}" else ""
            // Builds singular and plural forms by hand. Example: 1 photo and 2 pages give "1 photo
            // · 2 pages obtenues".
            Text(
                "${lot.photos} photo${if (lot.photos > 1) "s" else ""} " +
                        "· ${lot.pages} page${if (lot.pages > 1) "s" else ""} obtenue" +
                        "${if (lot.pages > 1) "s" else ""}$plage",
                fontSize = 18.sp, color = Color.White
            )
            // Shows at most 20 missing numbers followed by an ellipsis, and switches the colour to
            // orange when anything is missing.
            Text(
                if (lot.manquantes.isEmpty()) "Aucune page manquante."
                else "Il manque ${lot.manquantes.size} page" +
                        "${if (lot.manquantes.size > 1) "s" else ""} : " +
                        "${lot.manquantes.take(20).joinToString(", ")}" +
                        (if (lot.manquantes.size > 20) "…" else "") + ".",
                fontSize = 18.sp,
                color = if (lot.manquantes.isEmpty()) Color.White else Color(0xFFFF8C00),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The catch-up button exists only when pages are missing; the red button below is
                // shown in both cases.
                if (lot.manquantes.isNotEmpty()) {
                    Button(
                        onClick = { saisirManquantes() },
                        modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Telecommande.VERT, contentColor = Color.White
                        )
                    ) {
                        // Singulier quand une seule page manque.
                        Text(
                            "SAISIR LES ${lot.manquantes.size} PAGES MANQUANTES"
                                .replace("LES 1 PAGES MANQUANTES", "LA PAGE MANQUANTE"),
                            fontSize = 17.sp, fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // Despite its label, the red button calls terminerBilan, which clears the summary
                // and returns home.
                Button(
                    onClick = { terminerBilan() },
                    modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Telecommande.ROUGE, contentColor = Color.White
                    )
                ) {
                    Text(
                        "LIRE LE LIVRE", fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }

    // Déduplication : horodatage de la dernière photo demandée. Toute nouvelle
    // demande dans les 600 ms est ignorée, pour absorber un double appui
    // involontaire.
    private var lastPedalTriggerAt: Long = 0

    /**
     * Batch-processing setting saved when a retake starts. fermerReprise restores it and then
     * resets this to null.
     */
    private var repriseSauvegarde: Boolean? = null

    /**
     * Capture id of the cliché a retake was opened from. While set, cancelling or finishing the
     * retake reopens the cliché screen instead of staying in reading.
     */
    private var retourCliches: Int? = null

    /**
     * Non-null while the cover-photo screen is open. Racine shows it before every other screen,
     * and the pedal keys then only take the cover photo.
     */
    var couvertureEcran: CouvertureEcran? by mutableStateOf(null)

    /**
     * Opens a retake of the page on screen. It refuses outside reading mode, when a retake is
     * already open or when there is no page. Batch and auto capture are switched off for the
     * retake, and the saved zoom and exposure are applied.
     */
    internal fun recapturerPage(): String {
        val engine = captureEngine ?: return "Caméra indisponible"
        if (!isReadingMode) return "Pas en lecture"
        if (repriseEcran != null) return "Recapture déjà ouverte"
        // Uses getOrNull, so an index left past the end of the list gives "Aucune page" instead of
        // throwing.
        val page = pagesList.getOrNull(currentPageIdx) ?: return "Aucune page"
        ttsManager?.stop()
        isTtsSpeaking = false; motParle = null
        val folio = page.confirmedPageNum ?: page.detectedPageNum
        // The current batch setting is saved before it is forced off, so fermerReprise can restore
        // it afterwards.
        repriseSauvegarde = engine.isBatchProcessingEnabled
        engine.setBatchProcessingEnabled(false)
        engine.setAutoCaptureMode(false)
        engine.bookId = activeBook?.id ?: page.bookId
        Reglages.zoomRegle?.let { engine.setZoom(it) }
        Reglages.expositionReglee?.let { engine.setExposure(it) }
        // The retake carries every page that came from the same shot as the target page, plus the
        // target itself, for the engine to compare against.
        engine.reprise = CaptureEngine.Reprise(
            pagesList.filter { it.captureId == page.captureId },
            page,
        )
        val ou = folio?.let { "la page $it" } ?: "la page à reprendre"
        val annonce = "Ouvrez le livre à $ou, puis appuyez sur PHOTO."
        // traitement = false lets the card show its PHOTO and ANNULER buttons.
        repriseEcran = RepriseEcran(folio, annonce, traitement = false)
        ttsManager?.speak("Recapture. $annonce")
        return "Recapture de ${folio?.let { "la page $it" } ?: "la page"}"
    }

    /**
     * Takes the retake photo. It refuses when no card is open, when processing is running or when
     * the camera is not active, and shares the 600 ms debounce of the pedal: a press at 1000 ms
     * then one at 1400 ms gives "Photo déjà en cours".
     */
    private fun photoReprise(): String {
        val ecran = repriseEcran ?: return "Pas de recapture"
        if (ecran.traitement) return "Photo déjà en traitement"
        val engine = captureEngine ?: return "Caméra indisponible"
        if (!engine.cameraActive) return "Caméra pas prête"
        val now = System.currentTimeMillis()
        if (now - lastPedalTriggerAt < 600L) return "Photo déjà en cours"
        lastPedalTriggerAt = now
        ttsManager?.stop()
        // Forgets the pages set aside on the previous attempt before a new photo is taken.
        BatchProcessor.oublierEcartees()
        // The card switches to processing before the shot, which hides its buttons until
        // finReprise replaces it.
        repriseEcran = RepriseEcran(ecran.folio, "Photo prise : traitement en cours…", traitement = true)
        // The result comes back through the engine's onReprise callback, which calls
        // repriseTerminee and then finReprise.
        engine.onPedalPressed()
        return "Photo"
    }

    /**
     * Saves the new photo over the page even though the comparison did not accept it. This is
     * offered only when finReprise marked the card forcable and nothing is processing.
     */
    private fun forcerReprise(): String {
        val ecran = repriseEcran ?: return "Pas de recapture"
        if (ecran.traitement || !ecran.forcable) return "Rien à enregistrer"
        val engine = captureEngine ?: return "Pas de recapture"
        // pageLue is the page the retake started from; without it there is nothing to write over.
        val depart = engine.reprise?.pageLue ?: return "Pas de recapture"
        ttsManager?.stop()
        repriseEcran = RepriseEcran(ecran.folio, "Enregistrement de la nouvelle photo…", traitement = true)
        // The write runs on IO, and finReprise then runs back in lifecycleScope, where it updates
        // Compose state.
        lifecycleScope.launch {
            val resultat = withContext(Dispatchers.IO) { forcerRepriseSurPage(depart) }
            finReprise(resultat)
        }
        return "Enregistrée quand même"
    }

    /**
     * Closes a retake: it clears the engine's retake, restores the saved batch setting and removes
     * the card. repriseNumero is incremented so that the screen server publishes a new value.
     */
    private fun fermerReprise() {
        BatchProcessor.oublierEcartees()
        captureEngine?.let { engine ->
            engine.reprise = null
            repriseSauvegarde?.let { engine.setBatchProcessingEnabled(it) }
        }
        repriseSauvegarde = null
        repriseEcran = null
        repriseNumero++
    }

    /**
     * Cancelling is refused while a photo is processing, because finReprise will replace the card
     * when the result arrives.
     */
    private fun annulerReprise(): String {
        val ecran = repriseEcran ?: return "Pas de recapture"
        if (ecran.traitement) return "Traitement en cours, patientez"
        fermerReprise()
        ttsManager?.speak("Recapture annulée.")
        // When the retake was opened from the cliché screen, the method leaves reading and reopens
        // that screen on the same capture.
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
    internal fun recapturerCliche(c: Cliche) {
        // Prefers the first page of the cliché that is not declared blank, and falls back to its
        // first page. An empty cliché returns without doing anything.
        val page = c.pages.firstOrNull { !PagesDouteuses.blancheDeclaree(it) }
            ?: c.pages.firstOrNull() ?: return
        val idx = pagesList.indexOfFirst { it.id == page.id }
        // The page must still be in pagesList, because recapturerPage reads it through
        // currentPageIdx.
        if (idx < 0) return
        clichesOuverts = false
        clicheARouvrir = null
        lectureDepuisCapture = false
        lectureDepuisCliche = c.capture.id
        retourCliches = c.capture.id
        currentPageIdx = idx
        // recapturerPage refuses outside reading mode, so reading mode and the index are set
        // before it is called.
        isReadingMode = true
        val annonce = recapturerPage()
        // recapturerPage did not open a card. The method undoes the reading state, reopens the
        // clichés and speaks the reason that recapturerPage returned.
        if (repriseEcran == null) {
            retourCliches = null
            lectureDepuisCliche = null
            isReadingMode = false
            clicheARouvrir = c.capture.id
            clichesOuverts = true
            ttsManager?.speak("$annonce.")
        }
    }

    /**
     * Handles a retake result from the engine or from forcerReprise. An unfinished result keeps
     * the card open with the reason; a finished one reloads the pages, picks the page to show and
     * closes the retake.
     */
    private fun finReprise(r: BatchProcessor.ResultatReprise) {
        val ecran = repriseEcran
        // Reprise pas terminée : la raison s'énonce, la carte reste et le
        // lecteur peut photographier à nouveau.
        if (ecran != null && !r.terminee) {
            repriseEcran = RepriseEcran(ecran.folio, r.message, traitement = false, r.forcable)
            ttsManager?.speak(r.message)
            return
        }
        // Without an active book the pages cannot be reloaded, so a finished result then does
        // nothing more.
        val id = activeBook?.id ?: return
        lifecycleScope.launch {
            val liste = withContext(Dispatchers.IO) { pagesPourReprise(id) }
            // The page on screen is captured before the list is replaced, so its position can be
            // found again by id.
            val avant = pagesList.getOrNull(currentPageIdx)
            pagesList = liste
            // The result arrived with no card open. Only the list and the position are refreshed,
            // staying on the same page id when it still exists and otherwise clamping the old
            // index.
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
            // fermerReprise runs after the index is set, and the speech follows it, so the spoken
            // message matches the page now on screen.
            fermerReprise()
            ttsManager?.speak(r.message)
            // Retour aux clichés si la reprise en venait, sur le cliché de la
            // page reprise.
            retourCliches?.let { captureId ->
                retourCliches = null
                lectureDepuisCliche = null
                isReadingMode = false
                // Reopens the clichés on the shot that now holds the retaken page, falling back to
                // the cliché the retake came from.
                clicheARouvrir = liste.firstOrNull { it.id == r.pageIdRetour }?.captureId
                    ?: captureId
                // Incrementing clichesVersion makes the cliché screen reload its content.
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
     * Gives "sans titre" both for an unknown id and for a blank title.
     */
    fun titreDuLivre(id: Int): String =
        books.firstOrNull { it.id == id }?.title?.takeIf { it.isNotBlank() } ?: "sans titre"

    /**
     * Assigned in onCreate before any coroutine or screen reads it.
     */
    lateinit var db: AppDatabase

    /**
     * Shows VerificationTelephone. onCreate sets it on the first launch, and fermerVerification
     * clears it.
     */
    internal var verificationOuverte by mutableStateOf(false)

    /**
     * A non-empty message opens the AvisLite dialog; closing the dialog resets the value to an
     * empty string.
     */
    private var avisLite by mutableStateOf("")

    /**
     * Opens the cover-photo screen for a book. It refuses an unknown book, a missing camera or a
     * retake in progress, stops TTS, switches auto capture off and applies the saved zoom and
     * exposure.
     */
    private fun ouvrirCouverture(livreId: Int): String {
        if (books.none { it.id == livreId }) return "Livre inconnu"
        val engine = captureEngine ?: return "Caméra indisponible"
        if (repriseEcran != null) return "Recapture en cours"
        ttsManager?.stop()
        isTtsSpeaking = false
        engine.setAutoCaptureMode(false)
        Reglages.zoomRegle?.let { engine.setZoom(it) }
        Reglages.expositionReglee?.let { engine.setExposure(it) }
        couvertureEcran = CouvertureEcran(
            livreId, EtapeCouverture.PRISE,
            "Posez le livre fermé, couverture dessus, au milieu du support, puis appuyez " +
                "sur PHOTO."
        )
        val annonce =
            "Couverture de « ${titreDuLivre(livreId)} ». Posez le livre fermé, couverture " +
                "dessus, au milieu du support, puis appuyez sur PHOTO."
        ttsManager?.speak(annonce)
        return "Couverture de « ${titreDuLivre(livreId)} »"
    }

    /**
     * Takes the cover photo in the PRISE step only. It shares the 600 ms pedal debounce and moves
     * to TRAITEMENT before the shot, so a second press gives "Photo déjà prise".
     */
    private fun photoCouverture(): String {
        val ecran = couvertureEcran ?: return "Pas de couverture en cours"
        if (ecran.etape != EtapeCouverture.PRISE) return "Photo déjà prise"
        val engine = captureEngine ?: return "Caméra indisponible"
        val now = System.currentTimeMillis()
        // Anti-rebond : un second déclenchement dans les 600 ms est ignoré.
        if (now - lastPedalTriggerAt < 600) return "Photo déjà en cours"
        lastPedalTriggerAt = now
        ttsManager?.stop()
        couvertureEcran = CouvertureEcran(
            ecran.livreId,
            EtapeCouverture.TRAITEMENT,
            "Photo prise : recherche du livre et du titre…"
        )
        // The engine hands over the bitmap, or null when the shot failed. A null goes back to
        // PRISE with a message; a bitmap is processed in lifecycleScope by
        // PhotoCouvertureTraitement.
        engine.captureCouverture { bitmap ->
            if (bitmap == null) {
                retourPriseCouverture(ecran.livreId, "La photo a échoué : reprenez-la.")
                return@captureCouverture
            }
            lifecycleScope.launch { PhotoCouvertureTraitement(this@MainActivity, ecran, bitmap)() }
        }
        return "Photo"
    }

    /**
     * Puts the cover screen back to PRISE with a message. A call for a closed screen or for
     * another book is ignored, so a late result cannot reopen a screen the user left.
     */
    fun retourPriseCouverture(livreId: Int, message: String) {
        val ecran = couvertureEcran
        if (ecran == null || ecran.livreId != livreId) return
        couvertureEcran = CouvertureEcran(livreId, EtapeCouverture.PRISE, message)
        ttsManager?.speak(message)
    }

    /**
     * Adopts the title read on the cover in the TITRE step. A null or blank title falls back to
     * keeping the current one. The screen closes before the database write, and the book list is
     * refreshed afterwards.
     */
    private fun adopterTitreCouverture(titre: String?): String {
        val ecran = couvertureEcran ?: return "Pas de couverture en cours"
        if (ecran.etape != EtapeCouverture.TITRE) return "Pas de titre à adopter"
        val titreAdopte = titre?.trim()?.takeIf { it.isNotEmpty() } ?: return garderTitreCouverture()
        couvertureEcran = null
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                adopterTitreCouvertureMaj(this@MainActivity, ecran, titreAdopte)
            }
            rafraichirLivres()
        }
        ttsManager?.speak("Titre du livre : $titreAdopte.")
        return "Titre : $titreAdopte"
    }

    /**
     * Closes the cover screen except while processing. In TITRE it announces that the title is
     * kept; in PRISE it announces a cancellation. The returned phrase is the spoken one without
     * its final period.
     */
    private fun garderTitreCouverture(): String {
        val ecran = couvertureEcran ?: return "Pas de couverture en cours"
        if (ecran.etape == EtapeCouverture.TRAITEMENT) return "Traitement en cours, patientez"
        couvertureEcran = null
        val annonce = if (ecran.etape == EtapeCouverture.TITRE) {
            "Titre conservé : ${titreDuLivre(ecran.livreId)}."
        } else {
            "Couverture annulée."
        }
        ttsManager?.speak(annonce)
        return annonce.trimEnd('.')
    }

    /**
     * Goes back from TITRE to PRISE for a new photo. It does not check the camera, because
     * photoCouverture does that when the photo is taken.
     */
    private fun reprendrePhotoCouverture(): String {
        val ecran = couvertureEcran ?: return "Pas de couverture en cours"
        if (ecran.etape != EtapeCouverture.TITRE) return "Pas de photo à reprendre"
        couvertureEcran = CouvertureEcran(
            ecran.livreId, EtapeCouverture.PRISE,
            "Posez le livre fermé, couverture dessus, au milieu du support, puis appuyez " +
                "sur PHOTO."
        )
        ttsManager?.speak("Nouvelle photo de la couverture.")
        return "Nouvelle photo"
    }

    /**
     * Reloads every book on IO and replaces activeBook with the fresh row that has the same id, so
     * changed titles and page bounds show at once. If the active book is no longer in the list,
     * activeBook is left as it was.
     */
    suspend fun rafraichirLivres() {
        val tous = withContext(Dispatchers.IO) { db.libraryDao().getAllBooks() }
        books = tous
        val courant = activeBook
        if (courant != null) {
            tous.firstOrNull { it.id == courant.id }?.let { activeBook = it }
        }
    }

    /**
     * clichesOuverts shows the cliché screen; clichesDouteuses restricts it to doubtful pages;
     * clichesVersion is a counter that is incremented to make it reload.
     */
    internal var clichesOuverts by mutableStateOf(false)

    internal var clichesDouteuses by mutableStateOf(false)

    internal var clichesVersion by mutableIntStateOf(0)

    private fun montrerAvisLite(message: String) {
        avisLite = message
        ttsManager?.speak(message)
    }

    /** Supprime le cliché, puis recharge les pages du livre et annonce la suppression. */
    internal fun supprimerCliche(cliche: Cliche) {
        // Deletes the cliché on IO, then reloads the book's pages and clamps the reading index.
        // Example: 10 pages at index 9, delete a cliché of 3 pages, and the index becomes 6.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                deleteCliche(cliche)
            }
            val bookId = activeBook?.id ?: cliche.capture.bookId
            pagesList = withContext(Dispatchers.IO) {
                loadClichePages(bookId)
            }
            currentPageIdx = currentPageIdx.coerceIn(0, (pagesList.size - 1).coerceAtLeast(0))
            repriseNumero++
            clichesVersion++
            ttsManager?.speak(
                "Cliché supprimé" +
                    if (cliche.pages.isEmpty()) {
                        ""
                    } else {
                        " avec ${cliche.pages.size} page${if (cliche.pages.size > 1) "s" else ""}"
                    } + "."
            )
        }
    }

    /**
     * A null value means guided capture is off. photoPrise and guidageApresResultat do nothing
     * while it is null, and etatEcran sends it only during live capture.
     */
    internal var guidageTexte by mutableStateOf<String?>(null)

    internal var guidageDetail by mutableStateOf("")

    // Range les deux pages d'une prise : le plus petit folio à GAUCHE, le plus grand à DROITE.
    internal suspend fun rangerCotes(captureId: Int) {
        val pages = db.pageDao().getPagesByCapture(captureId)
        if (pages.size != 2) return
        val premiere = pages[0]
        val seconde = pages[1]
        val folioPremiere = folioDe(premiere) ?: return
        val folioSeconde = folioDe(seconde) ?: return
        if (folioPremiere == folioSeconde) return
        val (gauche, droite) = if (folioPremiere < folioSeconde) {
            premiere to seconde
        } else {
            seconde to premiere
        }
        if (gauche.side != "GAUCHE") {
            db.pageDao().updatePage(gauche.copy(side = "GAUCHE"))
        }
        if (droite.side == "DROITE") return
        db.pageDao().updatePage(droite.copy(side = "DROITE"))
    }

    // Enregistre une page blanche portant le folio num, puis recharge la liste des pages.
    internal fun ajouterPageBlanche(ecrite: PageEntity, num: Int) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { ajouterPageBlancheMaj(this@MainActivity, ecrite, num) }
            pagesList = withContext(Dispatchers.IO) { chargerPagesLivre(this@MainActivity, ecrite) }
            repriseNumero++
            ttsManager?.speak("Page blanche $num enregistrée.")
        }
    }

    /**
     * A confirmed number takes precedence over a detected one; null when neither exists.
     */
    internal fun folioDe(p: PageEntity): Int? = p.confirmedPageNum ?: p.detectedPageNum

    // Folios de la plage du livre (bornée par jusqua si fourni) qui n'apparaissent
    // sur aucune page enregistrée.
    internal fun manquantes(
        entity: BookEntity, list: List<PageEntity>, jusqua: Int? = null
    ): List<Int> {
        val couverts = list.mapNotNull { folioDe(it) }.toSet()
        val debut = entity.premierFolio ?: couverts.minOrNull() ?: return emptyList()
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
        return pairesAGauche * 2 >= gauches.size
    }

    // Vue (gauche, droite) contenant la page visée c : c est à gauche si sa parité
    // est celle des pages de gauche, sinon à droite. Les folios hors des bornes
    // du livre sont écartés.
    private fun vueDe(c: Int, entity: BookEntity): List<Int> {
        val vue = if ((c % 2 == 0) == gaucheEstPaire()) {
            listOf(c, c + 1)
        } else {
            listOf(c - 1, c)
        }
        return vue.filter {
            it >= (entity.premierFolio ?: Int.MIN_VALUE) &&
                it <= (entity.dernierFolio ?: Int.MAX_VALUE)
        }.ifEmpty { listOf(c) }
    }

    /**
     * Any view size other than 2 is spoken as a single page using its first folio.
     */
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
        val book = activeBook ?: return
        val premier = book.premierFolio ?: return
        captureEngine?.setBatchProcessingEnabled(false)
        val fin = book.dernierFolio ?: Int.MAX_VALUE
        val plancher = pagesList.mapNotNull { folioDe(it) }.filter { it in premier..fin }
            .maxOrNull()?.plus(1) ?: premier
        viserPage(plancher, dire = false)
    }

    // ─────────────────────────────────────────────────────────────
    // GUIDAGE (capture assistée)
    //
    // Le cerveau de l’app. On calcule la « vue » (1 ou 2 pages) en
    // regardant SEULEMENT après le dernier folio de la prise précédente,
    // pour ne pas revisiter des pages photographiées mais pas encore
    // reconnues. À chaque photo on mémorise ce qu’on a réellement tiré ;
    // un résultat confirme la photo du même rang. Les pages non saisies
    // sont redemandées en rattrapage à la fin.
    // ─────────────────────────────────────────────────────────────
    private val guidagePhotos = ArrayList<List<Int>>()      // Chaque prise

    /**
     * Folios already announced as not saved, so guidageApresResultat does not repeat them.
     */
    private val guidageSignales = HashSet<Int>()            // Déjà annoncées non saisies

    /**
     * Number of entries at the start of guidagePhotos whose result has come back; the entries
     * after it are photos still waiting.
     */
    private var guidageResultats = 0                        // Prises dont la reconnaissance est revenue

    /**
     * True once the forward pass has passed the last folio, or during a catch-up session; from
     * then on viserPage picks targets from a list of missing folios.
     */
    private var guidageRattrapage = false                   // Phase « pages manquantes » amorcée

    /**
     * Calcule et affiche la prochaine « vue » (1 ou 2 pages).
     * Les pages photographiées mais pas encore reconnues comptent
     * comme déjà atteintes, pour ne pas les re-cibler.
     */
    private fun viserPage(depart: Int?, dire: Boolean = false) {
        val entity = activeBook ?: return
        // A book with no first folio can be guided only during a catch-up session, which starts
        // from the smallest folio already saved.
        val premier = entity.premierFolio ?: run {
            // Sans premier folio, seul le rattrapage peut partir du plus
            // petit folio déjà saisi
            if (rattrapageListe == null) return
            pagesList.mapNotNull { folioDe(it) }.minOrNull() ?: return
        }
        // Fond « déjà atteint » = capturé ∪ photographié-non-confirmé.
        val photosSet = guidagePhotos.drop(guidageResultats).flatten().toSet()
        val saisis = pagesList.mapNotNull { folioDe(it) }.toSet() + photosSet
        // TTS : la consigne n’est lue que si dire=true.
        var phraseErreur = ""
        var numero: Int? = null
        if (!guidageRattrapage && depart != null) {
            // Skips folios that are saved or pending. Example: depart 12 with saisis {12, 13}
            // gives 14.
            var n = maxOf(depart, premier)
            while (n in saisis) n++
            val finauto = entity.dernierFolio
            // With no known last folio, the forward pass never ends by itself.
            if (finauto == null || n <= finauto) {
                numero = n
            } else {
                // Dernière page atteinte.
                guidageRattrapage = true
                val restants = manquantes(entity, pagesList).filter { it !in photosSet }
                if (restants.isNotEmpty()) {
                    phraseErreur = "Dernière page atteinte. Il manque ${restants.size} page${if (restants.size>1) "s" else ""}${if (restants.size<=6) " : " + restants.joinToString(", ") else ""}. "
                }
            }
        }
        if (guidageRattrapage) {
            // Si rattrapageListe est défini, utiliser cette liste (hors
            // pages déjà atteintes) ; sinon manquantes(). Les photos en
            // attente de résultat sont écartées.
            val liste = if (rattrapageListe != null) rattrapageListe!!.filter { it !in saisis }
                        else manquantes(entity, pagesList)
            val rest = liste.filter { it !in photosSet }
            // Takes the first remaining folio at or after depart and wraps to the smallest.
            // Example: rest [3, 8, 20] with depart 10 gives 20; with depart 25 it gives 3.
            val courant = rest.firstOrNull { it >= (depart ?: Int.MIN_VALUE) } ?: rest.firstOrNull()
            numero = courant
            if (numero == null) {
                guidageVue = null
                // Every listed folio is photographed in batch mode, but results come only when the
                // batch runs, so the method stops auto capture and asks for the red end-of-capture
                // button.
                if (photosSet.isNotEmpty() && rattrapageListe != null) {
                    // Reconnaissance par lots active : éteindre la caméra et
                    // demander le bouton rouge.
                    val moteur = captureEngine
                    if (moteur != null && moteur.isBatchProcessingEnabled) {
                        if (moteur.isAutoCaptureEnabled) moteur.setAutoCaptureMode(false)
                        guidageTexte = "PAGES MANQUANTES PHOTOGRAPHIÉES"
                        guidageDetail = "Fin de capture : bouton rouge"
                        ttsManager?.speak("Toutes les pages manquantes sont photographiées. Fin de capture : bouton rouge.")
                        return
                    }
                }
                // Photos are still waiting for results, so the method waits; guidageApresResultat
                // calls viserPage again when guidageVue is null.
                if (photosSet.isNotEmpty()) {
                    // Reconnaissance encore en cours : attendre les résultats.
                    guidageTexte = "VÉRIFICATION…"
                    guidageDetail = "Traitement des dernières photos"
                    return
                }
                // Every folio of the catch-up list is now saved, which ends the session.
                if (rattrapageListe != null) {
                    // Toutes les pages de rattrapageListe sont saisies
                    rattrapageListe = null
                    desarmerDeclenchementManquantes()  // Plus rien à redemander
                    guidageTexte = "PAGES MANQUANTES SAISIES"
                    guidageDetail = "Fin de capture : bouton rouge"
                    ttsManager?.speak("Toutes les pages manquantes sont saisies. Fin de capture : bouton rouge.")
                    return
                }
                // Livre classique terminé : arrêt de la capture auto
                val ce = captureEngine
                if (ce != null && ce.isAutoCaptureEnabled) ce.setAutoCaptureMode(false)
                guidageTexte = "LIVRE COMPLET"
                guidageDetail = "Pages $premier à ${entity.dernierFolio ?: "?"} saisies"
                ttsManager?.speak("Toutes les pages de $premier à ${entity.dernierFolio} sont saisies.")
                // Demande de clôture du livre
                demanderCloture(entity)
                return
            }
        }

        if (numero != null) {
            val vue = vueDe(numero, entity)
            guidageVue = vue
            guidageTexte = if (vue.size == 2) "PAGES ${vue[0]} ET ${vue[1]}" else "PAGE ${vue[0]}"
            // Progression : pages restantes à saisir (hors pages déjà
            // photographiées).
            val aSaisir = if (rattrapageListe != null)
                rattrapageListe!!.count { it !in saisis }
            else
                entity.dernierFolio?.let { (premier..it).count { p -> p !in saisis } }
            val phase = if (guidageRattrapage) "Pages manquantes" else "Capture guidée"
            guidageDetail = phase + (aSaisir?.let { " · $it à saisir" } ?: "")
            // guidageApresPhoto calls with dire false, so the view appears on screen without being
            // spoken.
            if (dire) {
                ttsManager?.let {
                    val texte = if (vue.size == 2) "Pages ${vue[0]}, ${vue[1]}." else "Page ${vue[0]}."
                    it.speak(phraseErreur + texte)
                }
            }
        }
    }

    /**
     * Après chaque prise : mémorise ce qu’on a vraiment tiré et vise
     * la suivante.
     */
    private fun guidageApresPhoto() {
        // Records the view actually photographed and aims past its last folio. Example: view [10,
        // 11] aims from 12.
        val vue = guidageVue ?: return
        guidagePhotos.add(vue)
        viserPage(vue.last() + 1)
    }

    /**
     * Après chaque résultat : la prise de même rang est confirmée.
     * Annonce au fur et à mesure les pages non saisies, sans redonner
     * la consigne.
     */
    fun guidageApresResultat() {
        // Called once per result from the engine (echecCapture included). It confirms the next
        // pending photo and announces folios that should have been saved by then, then refreshes
        // the target or the progress line.
        val entity = activeBook ?: return
        if (guidageTexte == null) return
        if (entity.premierFolio == null && rattrapageListe == null) return
        // More results than recorded photos, for example shots taken before guidance started, are
        // ignored so the counters stay aligned.
        if (guidageResultats >= guidagePhotos.size) return
        guidageResultats++

        val plusGrand = guidagePhotos.take(guidageResultats).flatten().maxOrNull() ?: return
        val photosSet = guidagePhotos.drop(guidageResultats).flatten().toSet()
        val captures  = pagesList.mapNotNull { folioDe(it) }.toSet()

        // Pages à signaler :
        // CLASSIQUE (pas de rattrapageListe) : manquantes jusqu'à la
        //   dernière photo confirmée, sans être photographiées ni signalées.
        // RATTRAPAGE : uniquement les pages de rattrapageListe présentes
        //   dans les prises confirmées mais pas encore capturées.
        val aSignaler = if (rattrapageListe != null) {
            // On itère sur les photos confirmées pour l'ordre.
            val photosConf = guidagePhotos.take(guidageResultats).flatten()
            photosConf.filter { p ->
                p in rattrapageListe!! && p !in captures
            }
        } else {
            // Classique : manquantes jusqu'à la dernière photo confirmée.
            manquantes(entity, pagesList, plusGrand)
        }
            .filter { it !in guidageSignales && it !in photosSet }

        if (aSignaler.isNotEmpty()) {
            guidageSignales.addAll(aSignaler)
            // Ne redemande à la fin que si :
            //   - pas encore en rattrapage
            //   - ET dernier folio connu
            val demande = if (!guidageRattrapage && entity.dernierFolio != null)
                " : redemandée${if (aSignaler.size>1) "s" else ""} à la fin."
            else "."
            val annonce = if (aSignaler.size == 1) "Page ${aSignaler[0]} non saisie"
                          else "Pages ${aSignaler.joinToString(", ")} non saisies"
            ttsManager?.speak(annonce + demande)
        }
        // When no view is targeted (waiting after catch-up), the method aims again; otherwise it
        // refreshes only the progress line and keeps the current target.
        if (guidageVue == null) {
            viserPage(null)
        } else {
            // Progression : pages encore à saisir, hors photos en attente
            // de résultat.
            val aSaisir = if (rattrapageListe != null)
                rattrapageListe!!.count { it !in captures && it !in photosSet }
            else
                entity.dernierFolio?.let { manquantes(entity, pagesList, it).filter { p -> p !in photosSet }.size }
            val phase = if (guidageRattrapage) "Pages manquantes" else "Capture guidée"
            guidageDetail = phase + (aSaisir?.let { " · $it à saisir" } ?: "")
        }
    }

    // ─────────────────────────────────────────────────────────────
    // ENREGISTREMENT DES BORNES + CAPTURE
    // ─────────────────────────────────────────────────────────────

    private fun enregistrerBornes(
        livreId: Int, premier: Int?, dernier: Int?, puisCapturer: Boolean
    ) {
        // The three-argument enregistrerBornes called below is another overload that writes the
        // bounds; this method closes the dialog first, then refreshes the books.
        demandeBornes = null   // ferme la barre immédiatement
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                enregistrerBornes(livreId, premier, dernier)
            }
            rafraichirLivres()
            // Reprendre la capture seulement si ce livre est toujours actif.
            if (puisCapturer) {
                val entity = activeBook
                if (entity != null && entity.id == livreId) {
                    reprendreCapture()
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────
    // CLÔTURE
    // ─────────────────────────────────────────────────────────────

    fun demanderCloture(entity: BookEntity) {
        // Runs in lifecycleScope so that non-suspending code such as viserPage can request the
        // close dialog.
        lifecycleScope.launch {
            preparerDemandeCloture(entity)
        }
    }

    /**
     * Passe un livre en « terminé » en base, rafraîchit la liste des livres,
     * revient à l'accueil en mode direct et l'annonce.
     */
    private fun cloturer(livreId: Int) {
        // The dialog is cleared before the database write, so a second tap cannot close the book
        // twice.
        demandeCloture = null
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { cloturerLivre(this@MainActivity, livreId) }
            rafraichirLivres()
            // Returns home only from live capture; from the library the user stays where they are.
            if (isLiveCaptureMode) allerAccueil()
            ttsManager?.speak("Livre « ${titreDuLivre(livreId)} » terminé.")
        }
    }

    /**
     * L'inverse : remet un livre clos « en cours » et l'annonce.
     */
    private fun rouvrir(livreId: Int) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { reopenBook(livreId) }
            rafraichirLivres()
            ttsManager?.speak("Livre « ${titreDuLivre(livreId)} » rouvert : la capture peut reprendre.")
        }
    }

    // Version des pages douteuses : on la bump quand on valide des pages (les retire
    // de l'ensemble des douteuses).
    internal var douteusesVersion by mutableStateOf(0)

    /**
     * Pages douteuses de la liste courante, hors pages masquées (si l'option est
     * active) et pages validées.
     */
    internal fun trouverDouteuses(): List<PagesDouteuses.Douteuse> = PagesDouteuses.trouver(
        pagesList,
        { page ->
            (Reglages.masquerPagesVides && Reglages.pageMasquee(page.bodyText)) || Reglages.pageValidee(page.id)
        },
    )

    /** Valide ces pages : elles sont retirées de l'ensemble des douteuses. */
    internal fun validerPages(pages: List<PageEntity>) {
        // Validated ids are stored in Reglages, and douteusesVersion is incremented so the
        // remembered lists of doubtful pages are computed again.
        if (pages.isEmpty()) return
        Reglages.validerPages(pages.map { it.id })
        douteusesVersion++
        val folios = pages.mapNotNull { folioDe(it) }
        ttsManager?.speak(
            when {
                // One folio gives "Page N correcte."; one page with no folio gives "Page
                // correcte."; other cases give the plural phrase.
                folios.size == 1 -> "Page ${folios[0]} correcte."
                pages.size == 1 -> "Page correcte."
                else -> "Pages correctes."
            },
        )
    }

    private fun ouvrirDouteuses() {
        // With no doubtful page, the method only speaks and does not open the cliché screen.
        if (trouverDouteuses().isEmpty()) {
            ttsManager?.speak("Aucune page douteuse.")
            return
        }
        clicheSuivant = null
        clicheARouvrir = null
        clichesDouteuses = true
        clichesOuverts = true
    }

    /**
     * Sélection des premier/dernier folios d'un livre.
     */
    @Composable
    private fun DialogueBornes(bornes: DemandeBornes) {
        // The dialog draws nothing if the book is gone from the list.
        val livre = books.firstOrNull { it.id == bornes.livreId } ?: return
        // Pré-remplissage : folios déjà fixés du livre, sinon, pour le livre actif, le
        // plus petit folio de ses pages ; chaîne vide = saisie libre.
        val pageDepart = if (activeBook?.id == livre.id) pagesList.mapNotNull { folioDe(it) }.minOrNull()
        else null
        // Keyed on the request, so a new DemandeBornes starts from fresh values. An empty string
        // leaves the field blank for free entry.
        val premier = remember(bornes) { mutableStateOf((livre.premierFolio ?: pageDepart)?.toString() ?: "") }
        val dernier = remember(bornes) { mutableStateOf(livre.dernierFolio?.toString() ?: "") }

        // Example: "5" and "" are valid; "5" and "3" are not; "0" is not, because the first folio
        // must be above 0.
        val p = premier.value.toIntOrNull()
        val d = dernier.value.toIntOrNull()
        // Le premier folio (entier > 0) suffit à enregistrer. Le dernier est optionnel ;
        // renseigné, il doit être entier et au moins égal au premier.
        val valide = p != null && p > 0 &&
            (dernier.value.isBlank() || (d != null && d >= p))

        val clavierPremier = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next)
        val clavierDernier = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done)
        // « Terminé » au clavier enregistre les bornes si elles sont valides.
        val actionsClavier = KeyboardActions(
            onDone = { if (valide) enregistrerBornes(livre.id, p, d, bornes.pourCapture) },
        )
        val styleChamp = TextStyle(color = Color.White, fontSize = 22.sp)
        // Turning off the platform width lets the black Surface fill the whole screen; the content
        // ([dialogueBornes]) scrolls, so its buttons stay reachable on a small screen.
        Dialog(
            onDismissRequest = { demandeBornes = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
                Box(contentAlignment = Alignment.Center) {
                    // Passes the parsed values, the raw field states and the validity flag on to
                    // the scrolling content.
                    dialogueBornes(livre, d, p, premier, styleChamp, clavierPremier, dernier, clavierDernier,
                        actionsClavier, this@MainActivity, bornes, valide)
                }
            }
        }
    }

    // Champs et boutons du contenu du dialogue des bornes ([dialogueBornes]).
    private fun firstPageText(state: MutableState<String>): String = state.value
    private fun setFirstPageText(state: MutableState<String>, texte: String) { state.value = texte }
    private fun lastPageText(state: MutableState<String>): String = state.value
    private fun setLastPageText(state: MutableState<String>, texte: String) { state.value = texte }

    /**
     * d is null when the last field is blank, which leaves the book without a last folio.
     */
    private fun confirmBornes(
        activity: MainActivity, entity: BookEntity, premier: Int?, dernier: Int?, bornes: DemandeBornes
    ) = activity.enregistrerBornes(entity.id, premier, dernier, bornes.pourCapture)

    @Composable
    private fun confirmButtonContent(bornes: DemandeBornes) {
        // The label names the action: guided capture when the dialog was opened for capture,
        // otherwise saving.
        Text(if (bornes.pourCapture) "CAPTURE GUIDÉE" else "ENREGISTRER", fontWeight = FontWeight.Bold)
    }

    // Capture sans guidage : le dialogue se ferme et la capture en direct s'ouvre.
    private fun onCaptureButtonClick(activity: MainActivity) {
        // Closes the dialog without saving bounds and opens free capture; a summary of what is
        // already saved is spoken if one exists.
        activity.demandeBornes = null
        activity.demarrerCapture()
        activity.bilanCapture()?.let { activity.ttsManager?.speak(it.voix) }
    }

    // Efface les bornes du livre.
    private fun onFolioButtonClick(activity: MainActivity, entity: BookEntity) =
        activity.enregistrerBornes(entity.id, null, null, false)

    /**
     * Closes the dialog without saving anything.
     */
    private fun onDarkGrayButtonClick(activity: MainActivity) { activity.demandeBornes = null }

    /*
     * Content of the page-range dialogue for a book: the two page fields,
     * a warning line when the last page comes before the first, and the
     * action buttons.
     */
    @Composable
    private fun dialogueBornes(
        entity: BookEntity,
        lastPage: Int?,
        firstPage: Int?,
        firstPageState: MutableState<String>,
        fieldStyle: TextStyle,
        firstPageKeyboardOptions: KeyboardOptions,
        lastPageState: MutableState<String>,
        lastPageKeyboardOptions: KeyboardOptions,
        keyboardActions: KeyboardActions,
        activity: MainActivity,
        bornes: DemandeBornes,
        confirmEnabled: Boolean,
    ) {
        // Filling 92 % of the width and scrolling keeps the buttons reachable on a small or
        // rotated screen.
        Column(
            modifier = Modifier.Companion
                .fillMaxWidth(0.92f)
                .background(Color.Companion.Black)
                .border(width = 2.dp, color = Color.Companion.White)
                .padding(all = 12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "PAGES DU LIVRE  « ${entity.title} »",
                color = Telecommande.JAUNE,
                fontSize = 20.sp,
                fontWeight = FontWeight.Companion.Bold,
                overflow = TextOverflow.Companion.Ellipsis,
                maxLines = 1
            )
            Text(
                "Numéros imprimés : première page du texte, dernière page si vous la connaissez.",
                color = Color(0xFFD6D6D6),
                fontSize = 14.sp
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Companion.Top
            ) {
                OutlinedTextField(
                    value = firstPageText(firstPageState),
                    onValueChange = { setFirstPageText(firstPageState, it) },
                    modifier = Modifier.Companion.weight(1f),
                    textStyle = fieldStyle,
                    label = {},
                    keyboardOptions = firstPageKeyboardOptions,
                    singleLine = true,
                )
                OutlinedTextField(
                    value = lastPageText(lastPageState),
                    onValueChange = { setLastPageText(lastPageState, it) },
                    modifier = Modifier.Companion.weight(1f),
                    textStyle = fieldStyle,
                    label = {},
                    keyboardOptions = lastPageKeyboardOptions,
                    keyboardActions = keyboardActions,
                    singleLine = true
                )
            }
            // Shown only when both numbers parse and the last is smaller; in that case
            // confirmEnabled is also false.
            if ((lastPage != null && firstPage != null) && lastPage < firstPage) {
                Text("La dernière page doit suivre la première.", color = Color(0xFFFF8C00), fontSize = 14.sp)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Companion.Top
            ) {
                val modifier = Modifier.Companion.weight(1f).heightIn(min = 52.dp)
                Button(
                    onClick = {
                        confirmBornes(
                            activity,
                            entity,
                            firstPage,
                            lastPage,
                            bornes
                        )
                    },
                    modifier = modifier,
                    enabled = confirmEnabled,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Telecommande.VERT,
                        contentColor = Color.Companion.White
                    ),
                    content = {
                        confirmButtonContent(bornes)
                    }
                )
                // A dialog opened for capture offers capture without guidance; one opened from the
                // library offers to clear the bounds, but only when the book has some.
                if (bornes.pourCapture) {
                    Button(
                        onClick = { onCaptureButtonClick(activity) },
                        modifier = modifier,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Companion.White,
                            contentColor = Color.Companion.Black
                        ),
                        content = { Text("SANS GUIDAGE", fontWeight = FontWeight.Bold) }
                    )
                } else {
                    if (entity.premierFolio != null) {
                        Button(
                            onClick = {
                                onFolioButtonClick(
                                    activity,
                                    entity
                                )
                            },
                            modifier = modifier,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Telecommande.GRIS,
                                contentColor = Color.Companion.White
                            ),
                            content = { Text("EFFACER LES BORNES", fontWeight = FontWeight.Bold) }
                        )
                    }
                }
                Button(
                    onClick = { onDarkGrayButtonClick(activity) },
                    modifier = modifier,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Companion.DarkGray
                    ),
                    content = { Text("ANNULER", fontWeight = FontWeight.Bold) }
                )
            }
        }
    }

    /**
     * demandeBornes and demandeCloture open their dialogs in Racine whenever they are non-null;
     * setting them to null closes the dialogs.
     */
    private var demandeBornes by mutableStateOf<DemandeBornes?>(null)

    internal var demandeCloture by mutableStateOf<DemandeCloture?>(null)

    /**
     * Index into pagesList. Code that reloads the list clamps it or searches by page id, because
     * the list can shrink under it.
     */
    internal var currentPageIdx by mutableIntStateOf(0)

    /**
     * Pages of the active book as loaded from the database. Most screens, guidance and etatEcran
     * read this list.
     */
    internal var pagesList by mutableStateOf<List<PageEntity>>(emptyList())

    private class DemandeBornes(val livreId: Int, val pourCapture: Boolean)

    /**
     * megaOctets is the size of the original photos that closing deletes; the dialog shows it only
     * when above 0.
     */
    internal class DemandeCloture(
        val livreId: Int,
        val titre: String,
        val bornes: String,
        val manquantes: List<Int>,
        val megaOctets: Int
    )

    /**
     * texte is shown on the resume-capture button; voix is the fuller sentence spoken aloud.
     */
    private class BilanCapture(val texte: String, val voix: String)

    @Composable
    private fun DialogueCloture(cloture: DemandeCloture) {
        // Dismissing the dialog only clears the request; the book stays open.
        Dialog(onDismissRequest = { demandeCloture = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .border(2.dp, Color.White)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "CLÔTURER LE LIVRE",
                    color = Color.Green,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "« ${cloture.titre} » · ${cloture.bornes}",
                    color = Color.White,
                    fontSize = 16.sp
                )

                val manquantes = cloture.manquantes
                Text(
                    text = if (manquantes.isEmpty()) "Toutes les pages sont saisies."
                    else "Il manque ${manquantes.size} page${if (manquantes.size > 1) "s" else ""} : " +
                        manquantes.take(12).joinToString(", ") +
                        (if (manquantes.size > 12) "…" else "") + ".",
                    color = if (manquantes.isEmpty()) Color.White else Color(0xFFFF8C00),
                    fontSize = 16.sp
                )
                Text(
                    text = "Les photos d'origine" +
                        (if (cloture.megaOctets > 0) " (${cloture.megaOctets} Mo)" else "") +
                        " seront supprimées ; les pages restent lisibles et une page peut toujours " +
                        "être recapturée. MES LIVRES › ROUVRIR permet de reprendre la capture.",
                    color = Color(0xFFD6D6D6),
                    fontSize = 14.sp
                )

                Button(
                    onClick = { cloturer(cloture.livreId) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Telecommande.VERT,
                        contentColor = Color.White
                    )
                ) {
                    // The label warns when closing would leave pages missing; the action is the
                    // same in both cases.
                    Text(
                        text = if (manquantes.isEmpty()) "CLÔTURER" else "CLÔTURER QUAND MÊME",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Button(
                    onClick = { demandeCloture = null },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray),
                    content = { Text(text = "ANNULER", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                )
            }
        }
    }

    /**
     * Décalage fractionnaire du défilement de lecture, lu par [majEcranSansFil].
     * @Volatile : écrit et lu depuis des threads différents.
     */
    @Volatile
    private var defilementLecture: Float = 0f

    /**
     * Wireless display client created in onCreate; majEcranSansFil pushes the view to it every 250
     * ms while it is active.
     */
    private var ecranSansFil: EcranSansFil? = null

    /**
     * True when a direct-reading shot switched the torch off; rallumerLampeLoupeAudio switches it
     * back on and clears the flag.
     */
    private var lampeLoupeAudio = false

    // Instantané de l'affichage de lecture, lu par [majEcranSansFil].
    @Volatile internal var affichageLecture: AffichageLecture = AffichageLecture()

    /** Taille de l'aperçu caméra, utilisée pour convertir le cadre de page de
     *  l'aperçu en rectangle de la capture (cf. [cadrePagePhoto]). */
    internal var apercuLoupeAudio: IntSize = IntSize.Zero

    /**
     * Last page reported by the engine; effacerLivreActif resets it to null.
     */
    private var lastCapturedPage by mutableStateOf<PageEntity?>(null)

    internal var activeBook by mutableStateOf<BookEntity?>(null)

    private var books by mutableStateOf<List<BookEntity>>(emptyList())

    /**
     * Polled from the screen server every 2 seconds in onCreate.
     */
    private var teleReliee by mutableStateOf(false)

    private var telecommandeOuverte by mutableStateOf(false)

    /**
     * Context and info of the paired TV, read every 300 ms while the remote panel is open and
     * emptied when no TV is linked.
     */
    private var ctxTeleTelecommande by mutableStateOf("")

    private var infoTeleTelecommande by mutableStateOf("")

    /**
     * Books shown by the remote panel, rebuilt with page counts each time the TV context becomes
     * "livres".
     */
    private var livresTelecommande by mutableStateOf<List<MenusTele.Livre>>(emptyList())

    internal var showFlash by mutableStateOf(false)

    /**
     * Set by speakPage and cleared wherever speech stops. rangMotParle and the reading page
     * commands rely on it.
     */
    internal var isTtsSpeaking by mutableStateOf(false)

    /**
     * Position of the word being spoken, updated by the TTS callback; null between pages.
     */
    internal var motParle by mutableStateOf<MotParle?>(null)

    /**
     * Banner shown when the engine discards a duplicate shot. The pages it refers to and whether
     * the shot was automatic are kept next to it.
     */
    internal var duplicateBannerMessage by mutableStateOf<String?>(null)

    private var duplicateBannerPages by mutableStateOf<List<PageEntity>>(emptyList())

    /**
     * failureFlashColor and failureMessage are set by echecCapture when a shot finds no page.
     */
    internal var failureFlashColor by mutableStateOf<Color?>(null)

    internal var failureMessage by mutableStateOf<String?>(null)

    internal var framingWarningMessage by mutableStateOf<String?>(null)

    /**
     * Bitmap kept for the framing-drift warning. recadrer, ignorerDerive and the next drift
     * warning recycle it.
     */
    internal var framingDriftBitmap by mutableStateOf<Bitmap?>(null)

    /**
     * Sum of the reason counts reported by the engine's framing warnings.
     */
    private var pagesToReviewCount by mutableIntStateOf(0)

    private var failureWasAuto by mutableStateOf(false)

    private var duplicateBannerWasAuto by mutableStateOf(false)

    internal var framingWarningWasAuto by mutableStateOf(false)
        private set

    /**
     * Set by the yellow and blue keys in reading mode for the reading screen to act on.
     */
    internal var readerPendingKeyAction by mutableStateOf<ReaderKeyAction?>(null)

    /**
     * Rang 0-based du mot en cours de lecture TTS sur la page courante : nombre de
     * tokens `\S+` commençant au plus tard à `motParle.debut`, moins un. Renvoie -1
     * sans repère, si le TTS est arrêté ou s'il lit une autre page.
     */
    internal fun rangMotParle(): Int {
        // Rank of the spoken word for highlighting on the phone and on the wireless display.
        val mp = motParle
        if (mp == null) return -1
        // Repère retenu uniquement si le TTS parle sur CETTE page : sinon il est périmé.
        if (!isTtsSpeaking || mp.pageIndex != currentPageIdx) return -1
        // Example: text "Le chat dort" with debut 4 has tokens starting at 0, 3 and 8; two start
        // at or before 4, so the rank is 1, the word "chat".
        val regex = Regex("""\S+""")
        return regex.findAll(mp.texte).count { it.range.first <= mp.debut } - 1
    }

    /**
     * Construit le [EcranSansFil.Vue] courant et l'envoie à l'écran sans fil.
     * Sans effet si l'écran est absent ou inactif.
     */
    private fun majEcranSansFil() {
        // Called every 250 ms by the loop in onCreate; it does nothing while the display is absent
        // or inactive.
        val ecran = ecranSansFil ?: return
        if (!ecran.actif) return
        val snap = affichageLecture
        // En mode lecture, l'écran affiche "lecture" avec la page courante ;
        // sinon il reprend l'écran courant, sans page.
        val inLecture = isReadingMode && ecranCourant() == "lecture"
        val ecranFinal = if (inLecture) "lecture" else ecranCourant()
        val titre = activeBook?.title.orEmpty()
        val pageCourante = if (inLecture) pagesList.getOrNull(currentPageIdx) else null
        // Combines the reading snapshot written by the reading screen with live state such as the
        // spoken word and the scroll offset.
        ecran.maj(
            EcranSansFil.Vue(
                ecranFinal,
                titre,
                pageCourante,
                currentPageIdx,
                snap.texte,
                snap.inverse,
                snap.gain,
                snap.pointNoir,
                snap.surlignes,
                rangMotParle(),
                defilementLecture
            )
        )
    }

    /**
     * Lit la page [index] par synthèse vocale, puis enchaîne seul sur la page
     * visible suivante. S'arrête au bout du livre.
     */
    internal fun speakPage(index: Int) {
        // An index past the end stops the chain of pages read aloud.
        val page = pagesList.getOrNull(index) ?: run {
            isTtsSpeaking = false
            return
        }
        // Une page sans texte ou masquée n'est pas lue : on passe à la suivante visible.
        if (page.bodyText.isBlank() || !pageVisible(index)) {
            val next = pageSuivanteVisible(index, 1)
            if (next != null) {
                currentPageIdx = next
                speakPage(next)
            } else { isTtsSpeaking = false; motParle = null }
            return
        }
        // The flag is set before speaking, so a word callback arriving right away passes the check
        // in rangMotParle.
        isTtsSpeaking = true
        motParle = null
        val texteLu = texteLuPage(index)
        // The callback records the range of each spoken word. The third argument is 0 when
        // Reglages.lectureMuette is set and 1 otherwise.
        ttsManager?.speak(
            texteLu,
            { texte, debut, fin -> motParle = MotParle(index, texte, debut, fin) },
            if (Reglages.lectureMuette) 0f else 1f
        ) {
            val next = pageSuivanteVisible(index, 1)
            if (next != null) {
                currentPageIdx = next
                speakPage(next)
            } else { isTtsSpeaking = false; motParle = null }
        }
        // Pré-charge la page suivante VISIBLE (saute les cachées) pour un enchaînement sans blanc.
        val nextIdx = pageSuivanteVisible(index, 1)
        if (nextIdx != null) {
            val nextP = pagesList.getOrNull(nextIdx)
            if (nextP != null && nextP.bodyText.isNotBlank()) ttsManager?.precharger(texteLuPage(nextIdx))
        }
    }

    /**
     * Texte prononcé pour la page [idx], calculé par [Cesure.texteLu] à partir de
     * son corps et de ceux des pages voisines.
     */
    private fun texteLuPage(idx: Int): String {
        // Throws if idx is out of range; the callers pass indices checked beforehand. Neighbour
        // texts are passed so Cesure.texteLu can work across the page edges.
        val page = pagesList[idx]
        val precPage = pagesList.getOrNull(idx - 1)
        val suivPage = pagesList.getOrNull(idx + 1)
        return Cesure.texteLu(
            page.bodyText,
            precPage?.bodyText,
            suivPage?.bodyText
        )
    }

    /**
     * Convertit le cadre de page de l'aperçu [apercu] en rectangle normalisé 0..1
     * de la capture [bw]×[bh].
     *
     * @param bw largeur de la capture
     * @param bh hauteur de la capture
     * @return rectangle de recadrage normalisé 0..1, ou null si une dimension est nulle
     */
    private fun cadrePagePhoto(apercu: IntSize, bw: Int, bh: Int): RectF? {
        // Maps the preview's page frame onto a capture, measuring x along its long side and y
        // along its short side. Example: preview 1000×800 and capture 4000×3000 give a scale of
        // 0.2667, a frame of 509×720, and a rectangle of about 0.257, 0.041, 0.743, 0.959.
        val vw = apercu.width.toFloat()
        val vh = apercu.height.toFloat()
        if (vw <= 0f || vh <= 0f || bw <= 0 || bh <= 0) return null
        // Échelle à laquelle la capture remplit l'aperçu.
        val srcLong = maxOf(bw, bh).toFloat()
        val srcShort = minOf(bw, bh).toFloat()
        // The larger ratio is the one at which the capture fills the preview, with part of it
        // cropped.
        val scale = maxOf(vw / srcLong, vh / srcShort)
        // Cadre de page de l'aperçu, élargi de 2 % et ramené à l'échelle de la capture,
        // centré sur celle-ci.
        val (lPx, hPx) = cadrePageApercu(vw, vh)
        val halfL = lPx / 2f * 1.02f / scale
        val halfH = hPx / 2f * 1.02f / scale
        val cx = srcLong / 2f
        val cy = srcShort / 2f
        return RectF(
            ((cx - halfL) / srcLong).coerceIn(0f, 1f),
            ((cy - halfH) / srcShort).coerceIn(0f, 1f),
            ((cx + halfL) / srcLong).coerceIn(0f, 1f),
            ((cy + halfH) / srcShort).coerceIn(0f, 1f)
        )
    }

    /** Cadre de page dans l'aperçu [vw]×[vh] : 90 % de la hauteur, au format A4 portrait. */
    internal fun cadrePageApercu(vw: Float, vh: Float): Pair<Float, Float> {
        // Example: a 1000×800 preview gives a height of 720 and a width of min(900, 720 / 1.414 ≈
        // 509), so about 509×720.
        val h = vh * 0.9f
        return minOf(vw * 0.9f, h / 1.414f) to h
    }

    /** Libère la capture précédente (bitmaps, texte, JPEG) et rallume la lampe
     *  si elle avait été éteinte pour la capture. */
    internal fun nouvelleCaptureLoupeAudio() {
        // Recycling before dropping the references frees the bitmap memory now instead of waiting
        // for the garbage collector.
        directReadingBitmap?.recycle(); directReadingBitmap = null
        directReadingVerifyBitmap?.recycle(); directReadingVerifyBitmap = null
        directReadingText = null
        loupeAudioJpeg = null
        rallumerLampeLoupeAudio()
    }

    internal fun rallumerLampeLoupeAudio() {
        val ce = captureEngine ?: return
        // Switches the torch back on only if a shot switched it off and it is still off, so a
        // torch turned off by the user in between is not toggled.
        if (lampeLoupeAudio && !ce.isTorchOn) ce.toggleTorch()
        lampeLoupeAudio = false
    }

    /**
     * Takes one shot for the audio magnifier. The busy flag set here blocks a second request until
     * runDirectReading or the reading chain releases it.
     */
    internal fun performDirectReading() {
        if (isDirectReadingBusy) return
        val ce = captureEngine ?: return
        isDirectReadingBusy = true
        directReadingStatus = "Capture en cours…"
        ce.captureForDirectReading { bmp ->
            // La capture est faite : la lampe est éteinte et sera rallumée par
            // [rallumerLampeLoupeAudio].
            if (ce.isTorchOn) { lampeLoupeAudio = true; ce.toggleTorch() }
            // En mode page unique, la capture est recadrée au cadre de page de l'aperçu.
            val cadre = if (loupeAudioPageUnique)
                // The crop comes from the preview size stored in apercuLoupeAudio; a zero size
                // makes cadrePagePhoto return null, and the full shot is then kept.
                cadrePagePhoto(apercuLoupeAudio, bmp.width, bmp.height)
            else null
            lifecycleScope.launch { runDirectReading(bmp, cadre) }
        }
    }

    /**
     * Lecture vocale du texte de la loupe audio : prononce la partie gauche puis
     * la droite, puis libère l'état occupé.
     */
    internal fun lireTexteLoupeAudio() {
        // Needs recognised text and an idle magnifier, then chains the left part, the right part
        // and the release of the busy flag.
        val dt = directReadingText ?: return
        if (isDirectReadingBusy) return
        isDirectReadingBusy = true
        directReadingStatus = "Lecture…"
        // A blank left part is skipped. When ttsManager is null, the elvis branch moves on
        // directly, so the busy flag is still released.
        if (dt.gauche.isBlank()) lireTexteLoupeAudioLireDroite(dt) else
            ttsManager?.speak(dt.gauche) { lireTexteLoupeAudioLireDroite(dt) }
                ?: lireTexteLoupeAudioLireDroite(dt)
    }

    private fun lireTexteLoupeAudioTerminer() { directReadingStatus = ""; isDirectReadingBusy = false }

    private fun lireTexteLoupeAudioLireDroite(dt: TexteLectureDirecte) {
        // A blank right part ends the reading at once.
        if (dt.droite.isBlank()) { lireTexteLoupeAudioTerminer(); return }
        ttsManager?.speak(dt.droite) { lireTexteLoupeAudioTerminer() }
            ?: lireTexteLoupeAudioTerminer()
    }

    /**
     * Recadre [source] sur [cropRect] et recycle la source. Renvoie la source
     * intacte si le rectangle est absent ou vide, ou si le recadrage échoue.
     */
    internal fun recadrerPourVueSource(source: android.graphics.Bitmap, cropRect: android.graphics.Rect?): android.graphics.Bitmap {
        // createBitmap throws when the rectangle goes past the source bounds; the catch then keeps
        // the uncropped source, which is not recycled.
        if (cropRect == null || cropRect.width() <= 0 || cropRect.height() <= 0) return source
        return try {
            val recadre = android.graphics.Bitmap.createBitmap(
                source, cropRect.left, cropRect.top, cropRect.width(), cropRect.height())
            source.recycle()
            recadre
        } catch (e: Exception) {
            Log.e("testOCRMainActivity", "Recadrage de la vue source impossible, image entière conservée", e)
            source
        }
    }

    /**
     * Épaissit les traits sombres : chaque pixel prend la couleur du pixel le plus
     * sombre (cf. [epaissirTraitsLuminance]) de son voisinage 3×3. Les images de
     * plus de 4 millions de pixels sont renvoyées telles quelles ; la source est
     * recyclée en cas de succès et conservée en cas d'échec.
     */
    /** Luminance (0..255) d'un pixel ARGB. */
    private fun epaissirTraitsLuminance(argb: Int): Int =
        (299 * ((argb shr 16) and 0xFF) + 587 * ((argb shr 8) and 0xFF) + 114 * (argb and 0xFF)) / 1000

    /**
     * A 3×3 minimum filter on luminance that thickens dark strokes by one pixel. Luminance uses
     * integer weights 299, 587 and 114 divided by 1000; pure red gives 76. Neighbours outside the
     * image are skipped at the edges.
     */
    internal fun epaissirTraits(source: android.graphics.Bitmap): android.graphics.Bitmap {
        val width = source.width
        val height = source.height
        // The Long product avoids Int overflow on big images. Exactly 2000×2000 is processed,
        // while 2001×2000 is returned unchanged.
        if (width.toLong() * height > 4_000_000L) return source
        return try {
            val pixels = IntArray(width * height)
            source.getPixels(pixels, 0, width, 0, 0, width, height)
            val out = IntArray(pixels.size)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    var minV = pixels[y * width + x]
                    var minL = epaissirTraitsLuminance(minV)
                    for (dy in -1..1) {
                        val ny = y + dy
                        if (ny !in 0 until height) continue
                        for (dx in -1..1) {
                            val nx = x + dx
                            if (nx !in 0 until width) continue
                            val v = pixels[ny * width + nx]
                            val lum = epaissirTraitsLuminance(v)
                            if (lum < minL) { minL = lum; minV = v }
                        }
                    }
                    out[y * width + x] = minV
                }
            }
            val epaissi =
                android.graphics.Bitmap.createBitmap(out, width, height, source.config ?: android.graphics.Bitmap.Config.ARGB_8888)
            source.recycle()
            epaissi
        } catch (e: Exception) {
            Log.e("testOCRMainActivity", "Épaississement de la vue source impossible, image inchangée conservée", e)
            source
        }
    }

    /**
     * Zoom shared with the magnifier. Volume keys move it by 0.2 between 1 and 4, and remote zoom
     * commands set it in the magnifier.
     */
    internal var sharedZoom by mutableFloatStateOf(0f)

    /**
     * Last focus, exposure and focus lock read from the engine; appliquerReglagesCapture refreshes
     * the exposure and lock.
     */
    private var sharedFocus by mutableFloatStateOf(0f)

    private var sharedExpo by mutableIntStateOf(0)

    private var sharedFocusLocked by mutableStateOf(false)

    /**
     * Shows DialogueNom; both of its buttons close it.
     */
    internal var dialogueNom by mutableStateOf(false)

    @Composable
    internal fun DialogueNom() {
        // The field starts from the saved name when the dialog is first composed.
        val nomTelephone = remember { mutableStateOf(Reglages.nomTelephone) }

        val styleGrand = TextStyle(color = Color.White, fontSize = 24.sp)
        Dialog(onDismissRequest = { dialogueNom = false }) {
            dialogueNom(styleGrand, nomTelephone)
        }
    }

    // Saves the phone name and announces it again, ignoring a blank name.
    private fun enregistrerDialogueNom(activity: MainActivity, nomTelephone: MutableState<String>) {
        // A blank name is ignored and the dialog stays open.
        if (nomTelephone.value.isBlank()) {
            return
        }
        Reglages.nomTelephone = nomTelephone.value
        // The server announces itself again, so paired devices see the new name.
        activity.serveurEcran?.reannoncer()
        activity.dialogueNom = false
    }

    private fun dialogueNomValeur(nom: MutableState<String>): String = nom.value

    private fun setDialogueNomValeur(nom: MutableState<String>, valeur: String) { nom.value = valeur }

    /**
     * Switches the active book. Database work runs on IO, and then books, activeBook and pagesList
     * are set, the engine is pointed at the book and reading restarts at index 0. apres runs after
     * pagesList is set, so it sees the new pages.
     */
    private fun switchToBook(book: BookEntity, apres: (() -> Unit)? = null) {
        lifecycleScope.launch {
            val previousBookId = activeBook?.id
            withContext(Dispatchers.IO) {
                // The fully qualified name calls the package-level function, not this method.
                org.belvinex.switchToBook(this@MainActivity, previousBookId, book)
            }
            val refreshedBooks = withContext(Dispatchers.IO) {
                loadAllBooks(this@MainActivity)
            }
            val pages = withContext(Dispatchers.IO) {
                loadPagesOfBook(this@MainActivity, book)
            }
            this@MainActivity.books = refreshedBooks
            // Falls back to the passed row if the reloaded list lacks it.
            activeBook = refreshedBooks.find { it.id == book.id } ?: book
            pagesList = pages
            captureEngine?.bookId = book.id
            currentPageIdx = 0
            isLibraryMode = false
            apres?.invoke()
        }
    }

    private fun createBook(title: String, apres: (() -> Unit)? = null) {
        // The Lite limit is checked against the current number of books before anything is
        // created.
        if (!Lite.livrePossible(books.size)) {
            montrerAvisLite(Lite.MESSAGE_LIVRES)
            return
        }

        lifecycleScope.launch {
            val previous = books.firstOrNull()
            val newBook = withContext(Dispatchers.IO) {
                newBook(title, previous)
            }
            // The new book becomes active through switchToBook, which then runs apres.
            switchToBook(newBook, apres)
        }
    }

    /**
     * Only the active book's object is replaced; other books change through the refreshed list.
     */
    private fun renameBook(book: BookEntity, newTitle: String) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                RenommerLivre(this@MainActivity)(book, newTitle)
            }
            val refreshedBooks = withContext(Dispatchers.IO) {
                loadAllBooks(this@MainActivity)
            }
            this@MainActivity.books = refreshedBooks
            if (activeBook?.id == book.id) {
                activeBook = refreshedBooks.find { it.id == book.id }
            }
        }
    }

    private fun deleteBook(book: BookEntity) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                deleteBookData(book)
            }
            val refreshedBooks = withContext(Dispatchers.IO) {
                refreshedBooks()
            }
            this@MainActivity.books = refreshedBooks
            // When the deleted book was active, the first remaining book takes its place; with
            // none left, a book titled "Livre du dd/MM/yyyy" is created.
            if (activeBook?.id == book.id) {
                val next = refreshedBooks.firstOrNull()
                if (next != null) {
                    switchToBook(next)
                } else {
                    createBook("Livre du ${SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(Date())}")
                }
            }
        }
    }

    /** Sauvegarde : une seule à la fois, et jamais pendant un lot. */
    private var sauvegardeEnCours by mutableStateOf(false)

    /** Restauration proposée d'une sauvegarde, et son avancement. */
    internal var restaurationProposee by
        mutableStateOf<Pair<Uri, Sauvegarde.Infos>?>(null)

    /**
     * Set while a restore runs; it is reset only when the restore fails, because success restarts
     * the process.
     */
    private var restaurationEnCours by mutableStateOf(false)

    @Composable
    private fun dialogueNom(
        style: TextStyle,
        utilisateurNom: MutableState<String>
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Color.Black)
                .border(2.dp, Color.White)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "NOM DE CE TÉLÉPHONE",
                color = Telecommande.JAUNE,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp
            )
            // Limits the name to 30 characters as it is typed.
            OutlinedTextField(
                value = dialogueNomValeur(utilisateurNom),
                onValueChange = {
                    setDialogueNomValeur(
                        utilisateurNom,
                        it.take(30)
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = style,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        enregistrerDialogueNom(
                            this@MainActivity,
                            utilisateurNom
                        )
                    }
                ),
                singleLine = true
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The save button is disabled for a blank name, matching the check in
                // enregistrerDialogueNom.
                val enabled = !dialogueNomValeur(utilisateurNom).isBlank()
                val enregistrer: () -> Unit = {
                    enregistrerDialogueNom(
                        this@MainActivity,
                        utilisateurNom
                    )
                }
                Button(
                    onClick = enregistrer,
                    modifier = Modifier.weight(1f)
                        .heightIn(min = 60.dp),
                    enabled = enabled,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Telecommande.VERT,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        "Enregistrer",
                        fontWeight = FontWeight.Bold,
                        fontSize = 28.sp,
                        maxLines = 1
                    )
                }
                Button(
                    onClick = { dialogueNom = false },
                    modifier = Modifier.weight(1f)
                        .heightIn(min = 60.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Telecommande.ROUGE,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        "Annuler",
                        fontWeight = FontWeight.Bold,
                        fontSize = 28.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }

    /** Ouvre la fenêtre d'appairage et dit tout haut la marche à suivre. */
    internal fun ouvrirAppairage(): String {
        // Opens the pairing window and speaks the instruction. Without a server or pairing object
        // it returns "Liaison indisponible" and says nothing.
        val phrase = serveurEcran?.appairage
            ?.let {
                it.ouvrir()
                "Ajout d'un appareil : allumez le téléviseur ou la " +
                        "télécommande à relier, dans les deux minutes."
            }
            ?: return "Liaison indisponible"
        ttsManager?.speak(phrase)
        return phrase
    }

    /** Lance une sauvegarde ; en mode automatique, seul l'échec est annoncé. */
    internal fun sauvegarder(automatique: Boolean) {
        // Refuses while a backup or a batch is running; an automatic backup refuses silently.
        if (Sauvegarde.enCours || lotEnTraitement) {
            if (!automatique) {
                val phrase = if (lotEnTraitement) {
                    "Traitement en cours, sauvegarde plus tard."
                } else {
                    "Sauvegarde déjà en cours."
                }
                ttsManager?.speak(phrase)
            }
            return
        }
        // Before Android 10, writing the backup needs WRITE_EXTERNAL_STORAGE. The launcher's
        // callback is empty, so after the grant the backup has to be started again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Geste volontaire : on demande la permission au besoin.
            if (!automatique) {
                requestPermissionLauncher.launch(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
            return
        }
        // The state flag stays set until the export on IO returns, whatever its result.
        sauvegardeEnCours = true
        if (!automatique) {
            ttsManager?.speak("Sauvegarde en cours.")
        }
        lifecycleScope.launch {
            val nom = withContext(Dispatchers.IO) {
                exportBackupName()
            }
            sauvegardeEnCours = false
            // Failure is spoken in both modes; success is spoken only for a manual backup.
            when {
                nom == null -> ttsManager?.speak("La sauvegarde a échoué.")
                !automatique -> ttsManager?.speak(
                    "Sauvegarde terminée, dans le dossier Documents, BelviNex."
                )
            }
        }
    }

    /** Sauvegarde choisie par l'utilisateur : traitée hors du fil principal. */
    private fun choisirSauvegardeEnCours(uri: Uri?) {
        // A null URI means the file picker was cancelled.
        if (uri == null) return
        // Read on IO; a file that is not a backup is announced, a backup is proposed.
        lifecycleScope.launch { traiterSauvegardeChoisie(this@MainActivity, uri) }
    }

    /**
     * Restaure la sauvegarde choisie, après confirmation : le serveur d'écran est arrêté
     * pendant l'opération. En cas d'erreur, le message est annoncé et le serveur relancé ;
     * sinon BelviNex redémarre après un message.
     */
    private fun restaurer(uri: Uri) {
        // The proposal is cleared and speech stopped before the work starts. The screen server is
        // stopped before files are replaced and restarted only on error, because success restarts
        // the whole process.
        restaurationProposee = null
        restaurationEnCours = true
        ttsManager?.stop()
        isTtsSpeaking = false
        lifecycleScope.launch {
            serveurEcran?.arreter()
            // Message d'erreur, ou null si la restauration a réussi.
            val erreur = withContext(Dispatchers.IO) {
                Sauvegarde.restaurer(this@MainActivity, uri)
            }
            if (erreur != null) {
                serveurEcran?.demarrer()
                restaurationEnCours = false
                ttsManager?.speak(erreur)
                return@launch
            }
            ttsManager?.speak("Bibliothèque restaurée. BelviNex redémarre.")
            // The 2.5-second wait leaves time for the sentence to be heard before the process
            // exits.
            delay(2500L)
            redemarrer()
        }
    }

    /**
     * Relance BelviNex : ferme les activités, relance l'activité de lancement dans une
     * nouvelle tâche et quitte le processus.
     */
    private fun redemarrer() {
        // NEW_TASK with CLEAR_TASK starts the launch activity in a fresh task. finishAffinity
        // closes this one, and the process exit then drops everything kept in memory.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        finishAffinity()
        if (intent != null) {
            startActivity(intent)
        }
        // The process always exits, even when no launch intent exists. In that case BelviNex simply
        // closes, and nothing loaded before the restore survives.
        Runtime.getRuntime().exit(0)
    }

    /** Dialogue de confirmation de la restauration. */
    @Composable
    private fun DialogueRestauration(
        contenu: android.net.Uri,
        infos: Sauvegarde.Infos,
    ) {
        // Dismissing the dialog withdraws the proposal without restoring.
        Dialog(onDismissRequest = { restaurationProposee = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .border(2.dp, Color.White)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "RESTAURER CETTE SAUVEGARDE ?",
                    color = Telecommande.JAUNE,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Lists the backup's books one per line using the first element of each entry.
                Text(
                    "Sauvegarde du ${infos.dateTexte}\n" +
                            infos.livres.joinToString("\n") { it.first.toString() },
                    color = Color.White,
                    fontSize = 17.sp,
                )
                Text(
                    "La bibliothèque actuelle sera remplacée, puis BelviNex redémarrera.",
                    color = Color(0xFFFF8C00),
                    fontSize = 17.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(
                        onClick = { restaurer(contenu) },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 64.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Telecommande.VERT,
                            contentColor = Color.White,
                        ),
                    ) { Text("RESTAURER", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                    Button(
                        onClick = { restaurationProposee = null },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 64.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Telecommande.ROUGE,
                            contentColor = Color.White,
                        ),
                    ) { Text("ANNULER", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }

    /** Libellé d'une ligne du dialogue de restauration : titre et nombre de pages. */
    fun libelleRestauration(volume: Pair<String, Int>): String {
        // Example: ("", 1) gives "· Sans titre : 1 page"; ("Roman", 3) gives "· Roman : 3 pages".
        val (livre, manquantes) = volume
        val titre = livre.ifBlank { "Sans titre" }
        val s = if (manquantes > 1) "s" else ""
        return "· $titre : $manquantes page$s"
    }

    /**
     * Null when no send is in progress; EcranEnvoi is drawn over Racine while it is set.
     */
    private var envoi by mutableStateOf<EtatEnvoi?>(null)

    /** Archive temporaire de la bibliothèque à envoyer. */
    private val fichierEnvoi: File
        get() = File(cacheDir, "transfert/BelviNex_transfert.zip")

    /** Envoie la bibliothèque à un nouveau téléphone (ancien appareil). */
    internal fun envoyerBibliotheque() {
        // Needs the screen server, refuses during a batch, and ignores a second request while one
        // send is open.
        val serveur = serveurEcran ?: return
        if (lotEnTraitement) {
            ttsManager?.speak("Traitement en cours : envoyez la bibliothèque quand il sera fini.")
            return
        }
        if (envoi != null) return
        envoi = EtatEnvoi(EtapeEnvoi.PREPARATION)
        ttsManager?.speak("Préparation de la bibliothèque.")
        lifecycleScope.launch {
            val fichier = fichierEnvoi
            val infos = withContext(Dispatchers.IO) { attendreSauvegardeEtExporter(fichier) }
            // fermerEnvoi sets envoi to null while the export runs; the file is then deleted
            // instead of being offered.
            if (envoi?.etape != EtapeEnvoi.PREPARATION) {
                fichier.delete() // annulé entre-temps
                return@launch
            }
            if (infos == null) {
                envoi = EtatEnvoi(
                    EtapeEnvoi.ECHEC,
                    message = "La préparation a échoué (place insuffisante sur le téléphone ?)."
                )
                ttsManager?.speak("La préparation de la bibliothèque a échoué.")
                return@launch
            }
            val code = Transfert.nouveauCode()
            // The server reports transfer events from its own thread; runOnUiThread moves them to
            // the thread that updates Compose state.
            serveur.surTransfert = { ev -> runOnUiThread { evenementEnvoi(ev) } }
            // The offer expires after 15 × 60,000 = 900,000 ms.
            serveur.offre = ServeurEcran.Offre(
                fichier = fichier,
                code = code,
                jusqua = System.currentTimeMillis() + 15 * 60_000L,
                livres = infos.livres.size,
                pages = infos.pages
            )
            // The code is spoken digit by digit; a 4-digit code is read as four separate numbers.
            envoi = EtatEnvoi(EtapeEnvoi.OUVERT, code = code)
            ttsManager?.speak(
                "Bibliothèque prête. Sur le nouveau téléphone, ouvrez BelviNex, puis " +
                    "paramètres, bibliothèque, recevoir d'un autre téléphone." +
                    " Le code à taper est : ${code.toList().joinToString(", ")}."
            )
        }
    }

    /**
     * Maps the server's event strings onto the send state; events arriving after the send is
     * closed are ignored.
     */
    private fun evenementEnvoi(ev: String) {
        val e = envoi ?: return
        when {
            ev == "envoi" -> {
                envoi = e.copy(etape = EtapeEnvoi.ENVOI, message = "")
                ttsManager?.speak("Envoi en cours.")
            }
            ev == "envoye" -> envoi = e.copy(etape = EtapeEnvoi.ENVOYE, message = "")
            // An interrupted transfer goes back to OUVERT, so the new phone can try again within
            // the same offer.
            ev == "interrompu" -> {
                envoi = e.copy(
                    etape = EtapeEnvoi.OUVERT,
                    message = "Envoi interrompu : recommencez sur le nouveau téléphone."
                )
                ttsManager?.speak("Envoi interrompu.")
            }
            ev == "code" -> {
                envoi = e.copy(message = "Code faux tapé sur le nouveau téléphone.")
                ttsManager?.speak("Code faux.")
            }
            // After wrong codes the server closes the offer; the file is deleted and the send ends
            // in ECHEC.
            ev == "ferme" -> {
                fichierEnvoi.delete()
                envoi = EtatEnvoi(
                    EtapeEnvoi.ECHEC,
                    message = "Trois codes faux : envoi arrêté. Recommencez ENVOYER si besoin."
                )
                ttsManager?.speak("Trois codes faux : envoi arrêté.")
            }
            // "fini:" carries the receiving phone's name. Reglages.cederIdentite runs, every
            // paired device is removed and the server announces itself again.
            ev.startsWith("fini:") -> {
                // Bibliothèque partie : le télé et la télécommande quittent l'appareil.
                fichierEnvoi.delete()
                Reglages.cederIdentite()
                serveurEcran?.appairage?.toutRetirer()
                serveurEcran?.reannoncer()
                val nom = ev.removePrefix("fini:").ifBlank { "le nouveau téléphone" }
                envoi = EtatEnvoi(EtapeEnvoi.FINI, message = nom)
                ttsManager?.speak(
                    "Bibliothèque transmise." +
                        " Le téléviseur et la télécommande vont se relier au nouveau téléphone." +
                        " Vous pouvez éteindre ce téléphone."
                )
            }
        }
    }

    // Bouton du bas et retour de l'écran d'envoi : l'envoi se ferme.
    private fun retourEcranEnvoi(activity: MainActivity) { activity.fermerEnvoi() }

    /**
     * Withdraws the offer from the server and deletes the archive; the screen disappears once
     * envoi is null.
     */
    private fun fermerEnvoi() {
        serveurEcran?.offre = null
        fichierEnvoi.delete()
        envoi = null
    }

    private enum class EtapeEnvoi {
        PREPARATION, OUVERT, ENVOI, ENVOYE, FINI, ECHEC
    }

    @Composable
    private fun EcranEnvoi(envoi: EtatEnvoi) {
        // The back button closes the send just like the bottom button.
        BackHandler { retourEcranEnvoi(this@MainActivity) }
        val offre = serveurEcran?.offre
        var avancement by remember { mutableStateOf(0f) }
        var reste by remember { mutableStateOf(0L) }
        // Polls the offer every 300 ms and restarts whenever the stage changes. It computes the
        // sent fraction, the time left, and the end of an offer that closed with no transfer
        // running.
        LaunchedEffect(envoi.etape) {
            while (true) {
                serveurEcran?.offre?.let { o ->
                    avancement =
                        if (o.fichier.length() > 0) o.envoyes.toFloat() / o.fichier.length() else 0f
                    reste = (o.jusqua - System.currentTimeMillis()).coerceAtLeast(0L)
                    // Offer closed with no transfer running: end on a failure message.
                    if ((envoi.etape == EtapeEnvoi.OUVERT || envoi.etape == EtapeEnvoi.ENVOYE) &&
                        !o.ouverte && !o.envoiEnCours
                    ) {
                        fermerEnvoi()
                        this@MainActivity.envoi = EtatEnvoi(
                            EtapeEnvoi.ECHEC,
                            message =
                                if (envoi.etape == EtapeEnvoi.OUVERT)
                                    "Délai dépassé : envoi fermé. Recommencez ENVOYER si besoin."
                                else "Envoi fermé. Si le nouveau téléphone n'a pas les livres, recommencez ENVOYER.",
                        )
                        return@LaunchedEffect
                    }
                }
                delay(300)
            }
        }
        // The empty clickable absorbs touches meant for screens underneath.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable { }
                .padding(20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Scrollable column.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "ENVOI À UN NOUVEAU TÉLÉPHONE",
                    color = Telecommande.JAUNE,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                when (envoi.etape) {
                    EtapeEnvoi.ENVOI, EtapeEnvoi.ENVOYE, EtapeEnvoi.OUVERT -> {
                        Text(
                            "Sur le nouveau téléphone (même Wi-Fi) : BelviNex › PARAMÈTRES › Bibliothèque › RECEVOIR D'UN AUTRE TÉLÉPHONE, puis taper ce code :",
                            color = Color.White,
                            fontSize = 18.sp,
                        )
                        // "1 2 3 4"
                        Text(
                            envoi.code.toList().joinToString(" "),
                            color = Telecommande.JAUNE,
                            fontSize = 72.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                        offre?.let {
                            Text(
                                "${it.livres} livre${if (it.livres > 1) "s" else ""}, " +
                                    "${it.pages} page${if (it.pages > 1) "s" else ""} · " +
                                    "${String.format(Locale.FRANCE, "%.0f Mo", it.fichier.length() / 1e6)}",
                                color = Color.Gray,
                                fontSize = 15.sp,
                            )
                        }
                        when (envoi.etape) {
                            EtapeEnvoi.ENVOI -> {
                                Text(
                                    "Envoi en cours : ${(avancement * 100).toInt()} %",
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                LinearProgressIndicator(
                                    progress = avancement,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(10.dp),
                                    color = Telecommande.VERT,
                                )
                            }
                            EtapeEnvoi.ENVOYE ->
                                Text(
                                    "Envoyée. Le nouveau téléphone met la bibliothèque en place…",
                                    color = Color.White, fontSize = 20.sp,
                                )
                            else ->  // OUVERT
                                Text(
                                    "En attente du nouveau téléphone " +
                                        "(encore ${reste / 60_000 + 1} min).",
                                    color = Color.Gray, fontSize = 15.sp,
                                )
                        }
                        if (envoi.message.isNotEmpty()) {
                            Text(
                                envoi.message,
                                color = androidx.compose.ui.graphics.Color(0xFFFF8C00),
                                fontSize = 18.sp,
                            )
                        }
                    }
                    EtapeEnvoi.PREPARATION ->
                        Text("Préparation de la bibliothèque…", color = Color.White, fontSize = 22.sp)
                    EtapeEnvoi.FINI -> {
                        Text(
                            "Bibliothèque transmise à ${envoi.message}.",
                            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "Le téléviseur et la télécommande vont se relier seuls au " +
                                "nouveau téléphone. Ce téléphone garde une copie des livres ; " +
                                "vous pouvez l'éteindre, ou désinstaller BelviNex.",
                            color = Color.White, fontSize = 18.sp,
                        )
                    }
                    EtapeEnvoi.ECHEC ->
                        Text(envoi.message, color = androidx.compose.ui.graphics.Color(0xFFFF8C00), fontSize = 20.sp)
                }

                Button(
                    onClick = { retourEcranEnvoi(this@MainActivity) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor =
                            if (envoi.etape != EtapeEnvoi.FINI && envoi.etape != EtapeEnvoi.ECHEC) Telecommande.ROUGE
                            else Telecommande.VERT,
                        contentColor = Color.White,
                    ),
                ) {
                    Text(
                        if (envoi.etape == EtapeEnvoi.FINI || envoi.etape == EtapeEnvoi.ECHEC) "RETOUR" else "ANNULER",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }

    /**
     * Discovery listener of the current search; fermerReception stops it.
     */
    private var rechercheTransfert: Transfert.Recherche? = null

    /**
     * Null when no reception is in progress; EcranReception is drawn while it is set.
     */
    private var reception by mutableStateOf<EtatReception?>(null)

    // Texte du bouton de bas d'écran pendant un envoi
    @Composable
    private fun RowScope.texteBoutonEnvoi(envoi: EtatEnvoi) {
        // Shows "ANNULER L'ENVOI" while the send can still be stopped, and "FERMER" once it is
        // finished or failed.
        Text(
            if (envoi.etape != EtapeEnvoi.FINI && envoi.etape != EtapeEnvoi.ECHEC) "ANNULER L'ENVOI" else "FERMER",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Searches for a sending phone. It counts the pages already here, starts discovery, and polls
     * the sources every 1.5 s while in RECHERCHE. A single source is chosen directly; several are
     * listed for the user.
     */
    internal fun recevoirBibliotheque() {
        if (reception != null) return
        if (lotEnTraitement) { ttsManager?.speak("Traitement en cours : recevez la bibliothèque quand il sera fini."); return }
        reception = EtatReception(EtapeReception.RECHERCHE)
        ttsManager?.speak("Recherche de l'ancien téléphone. Sur l'ancien téléphone : paramètres, bibliothèque, envoyer à un nouveau téléphone.")
        lifecycleScope.launch {
            val ici = withContext(Dispatchers.IO) { RecevoirBibliothequeIci(this@MainActivity)() }
            // The count feeds the warning that existing pages will be replaced.
            reception = reception?.copy(pagesIci = ici)
            val ecoute = Transfert.Recherche(applicationContext)
            rechercheTransfert = ecoute
            ecoute.demarrer()
            var dernier: List<Transfert.Source> = emptyList()
            var message = false
            val debut = System.currentTimeMillis()
            try {
                while (reception?.etape == EtapeReception.RECHERCHE) {
                    dernier = withContext(Dispatchers.IO) { RecevoirBibliothequeSources(ecoute)() }
                    // The stage is checked again after each IO call, because the user may have
                    // closed the screen in the meantime.
                    if (reception?.etape != EtapeReception.RECHERCHE) return@launch
                    if (dernier.size == 1) { choisirSource(dernier[0]); return@launch }
                    reception = reception?.copy(sources = dernier)
                    // The hint is shown and spoken once, after 25 s with no source found.
                    if (!message && dernier.isEmpty() && System.currentTimeMillis() - debut > 25000L) {
                        reception = reception?.copy(message = "Aucun téléphone trouvé. Vérifiez que l'ancien téléphone affiche son code (PARAMÈTRES › Bibliothèque › ENVOYER À UN NOUVEAU TÉLÉPHONE) et que les deux téléphones sont sur le même Wi-Fi.")
                        ttsManager?.speak("Aucun téléphone trouvé. Vérifiez que l'ancien téléphone affiche son code, et que les deux téléphones sont sur le même Wi-Fi.")
                        message = true
                    }
                    delay(1500)
                }
            } finally {
                ecoute.arreter()
                // Cleared only if it still holds this search, so a newer search started meanwhile
                // is not lost.
                if (rechercheTransfert === ecoute) rechercheTransfert = null
            }
        }
    }

    /**
     * A source whose versionBase is above 12 is refused with an update message; otherwise the
     * screen moves to code entry with an empty code.
     */
    private fun choisirSource(source: Transfert.Source) {
        val etat = reception ?: return
        if (source.versionBase > 12) {
            reception = etat.copy(etape = EtapeReception.ECHEC, message = "L'ancien téléphone a une version plus récente de BelviNex : mettez d'abord BelviNex à jour sur ce téléphone.")
            ttsManager?.speak("L'ancien téléphone a une version plus récente de BelviNex : mettez d'abord BelviNex à jour sur ce téléphone.")
            return
        }
        reception = etat.copy(etape = EtapeReception.CODE, source = source, code = "", message = "")
        ttsManager?.speak("Téléphone trouvé : ${source.nom}, ${source.livres} livre${if (source.livres > 1) "s" else ""}. Tapez le code affiché sur l'ancien téléphone.")
    }

    /**
     * "<" deletes the last digit and keeps the message; a digit is appended up to 4 and clears the
     * message. Example: "123" plus "4" starts the download at once.
     */
    private fun touchePave(t: String) {
        val etat = reception ?: return
        if (etat.etape != EtapeReception.CODE) return
        val code = if (t == "<") etat.code.dropLast(1) else (etat.code + t).take(4)
        reception = etat.copy(code = code, message = if (t == "<") etat.message else "")
        if (code.length == 4) telechargerBibliotheque()
    }

    @Volatile internal var totalTransfert = 0L

    @Volatile internal var recusTransfert = 0L

    /**
     * Checks the Lite limit against the source's book count, moves to RECEPTION and downloads into
     * the cache on IO.
     */
    private fun telechargerBibliotheque() {
        val etat = reception ?: return
        val source = etat.source ?: return
        val refus = Lite.refusBibliotheque(source.livres, 0)
        if (refus != null) {
            reception = etat.copy(etape = EtapeReception.ECHEC, message = refus)
            ttsManager?.speak(refus); return
        }
        val code = etat.code
        reception = etat.copy(etape = EtapeReception.RECEPTION, message = "")
        recusTransfert = 0; totalTransfert = source.taille
        ttsManager?.speak("Réception de la bibliothèque.")
        lifecycleScope.launch {
            val zip = File(cacheDir, "reception/BelviNex_reception.zip")
            val issue = withContext(Dispatchers.IO) {
                receiveTransfer(source, code, zip, this@MainActivity)
            }
            // The user closed the screen during the download, so the file is dropped.
            if (reception == null) { zip.delete(); return@launch }   // réception annulée
            when (issue) {
                is Transfert.Resultat.CodeFaux -> if (issue.fenetreFermee) {
                    reception = reception?.copy(etape = EtapeReception.ECHEC, message =
                        "Trois codes faux : l'envoi est arrêté sur l'ancien téléphone. Relancez ENVOYER À UN " +
                            "NOUVEAU TÉLÉPHONE sur l'ancien, puis RECEVOIR ici.")
                    ttsManager?.speak("Trois codes faux : l'envoi est arrêté sur l'ancien téléphone.")
                } else {
                    reception = reception?.copy(etape = EtapeReception.CODE, code = "",
                        message = "Code faux : retapez le code affiché sur l'ancien téléphone.")
                    ttsManager?.speak("Code faux. Retapez le code affiché sur l'ancien téléphone.")
                }
                is Transfert.Resultat.Echec -> {
                    reception = reception?.copy(etape = EtapeReception.ECHEC, message = issue.message)
                    ttsManager?.speak(issue.message)
                }
                Transfert.Resultat.Recu -> {
                    val recu = Uri.fromFile(zip)
                    val infos = withContext(Dispatchers.IO) { readBackupInfos(this@MainActivity, recu) }
                    if (infos == null) {
                        zip.delete()
                        reception = reception?.copy(etape = EtapeReception.ECHEC,
                            message = "Bibliothèque reçue illisible : recommencez.")
                        ttsManager?.speak("Bibliothèque reçue illisible : recommencez.")
                    } else {
                        // Le fichier reçu est lisible : lecture coupée avant la mise en place
                        reception = reception?.copy(etape = EtapeReception.MISE_EN_PLACE)
                        ttsManager?.stop(); isTtsSpeaking = false
                        serveurEcran?.arreter()
                        val erreur = withContext(Dispatchers.IO) {
                            restoreBackup(recu)
                        }
                        zip.delete()
                        // On error the server restarts and the message is shown. On success the
                        // old phone is told the transfer ended, the sentence is given 3 s to be
                        // heard, and the process restarts.
                        if (erreur != null) {
                            serveurEcran?.demarrer()   // échec : le serveur d'écran redémarre
                            reception = reception?.copy(
                                etape = EtapeReception.ECHEC, message = erreur)
                            ttsManager?.speak(erreur)
                        } else {
                            withContext(Dispatchers.IO) {
                                signalTransferEnd(source, code)
                            }
                            ttsManager?.speak(
                                "Bibliothèque reçue : ${infos.livres.size} livre${if (infos.livres.size > 1) "s" else ""}. " +
                                    "BelviNex redémarre.")
                            delay(3000)
                            redemarrer()
                        }
                    }
                }
            }
        }
    }

    /**
     * Closing is refused during MISE_EN_PLACE; otherwise discovery stops and the state is cleared,
     * which also makes an ongoing download discard its file.
     */
    private fun fermerReception() {
        val etat = reception ?: return
        if (etat.etape == EtapeReception.MISE_EN_PLACE) return   // la remise du fichier est engagée
        rechercheTransfert?.arreter(); rechercheTransfert = null
        reception = null
    }

    /** Les étapes de la réception d'une bibliothèque. */
    enum class EtapeReception {
        /**
         * RECHERCHE, CODE, RECEPTION and MISE_EN_PLACE follow each other; ECHEC ends a reception,
         * and CODE returns after a wrong code.
         */
        RECHERCHE, CODE, RECEPTION, MISE_EN_PLACE, ECHEC
    }

    @Composable
    private fun EcranReception(reception: EtatReception) {
        // Holds the activity so the click lambdas can call its reception steps.
        val activite = this
        BackHandler { fermerReception() }
        val progression = remember { mutableStateOf(0f) }
        // Progress is polled only in the RECEPTION stage; the effect restarts when the stage
        // changes.
        LaunchedEffect(reception.etape) {
            // La barre suit la progression tant que dure la réception.
            if (reception.etape == EtapeReception.RECEPTION) {
                // Polls the received and total byte counts of the download every 300 ms.
                surveillerAvancementReception(reception, this@MainActivity, progression)
            }
        }
        val orange = Color(0xFFFF8C00)
        val bien = Telecommande.VERT
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                // Absorbe les touchers hors des boutons.
                .clickable(enabled = true) { }
                .padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "RECEVOIR LA BIBLIOTHÈQUE D'UN AUTRE TÉLÉPHONE",
                        color = Telecommande.JAUNE,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                    when (reception.etape) {
                        EtapeReception.RECHERCHE -> {
                            Text(
                                "Sur l'ancien téléphone : BelviNex › PARAMÈTRES › Bibliothèque › ENVOYER À UN NOUVEAU TÉLÉPHONE. Les deux téléphones sur le même Wi-Fi.",
                                color = Color.White,
                                fontSize = 18.sp
                            )
                            if (reception.sources.isEmpty()) {
                                Text(
                                    "Recherche de l'ancien téléphone…",
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            } else {
                                Text(
                                    "Plusieurs téléphones envoient leur bibliothèque : choisir le bon.",
                                    color = Color.White,
                                    fontSize = 18.sp
                                )
                                // One button per discovered source, showing its name and address.
                                for (candidat in reception.sources) Button(
                                    onClick = {
                                        activite.choisirSource(candidat)
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 60.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color.White,
                                        contentColor = Color.Black
                                    )
                                ) {
                                    Text(
                                        "${candidat.nom}   (${candidat.adresse})",
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }

                        EtapeReception.CODE, EtapeReception.RECEPTION -> {
                            reception.source?.let { source ->
                                Text(
                                    "Ancien téléphone : ${source.nom}",
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                val accord = { n: Int -> if (n > 1) "s" else "" }
                                val mo = String.format(Locale.FRANCE, "%.0f Mo", source.taille / 1e6)
                                Text(
                                    "${source.livres} livre${accord(source.livres)}, ${source.pages} page${accord(source.pages)} · $mo",
                                    color = Color.Gray,
                                    fontSize = 15.sp
                                )
                                if (reception.etape == EtapeReception.CODE) {
                                    Text(
                                        "Code affiché sur l'ancien téléphone :",
                                        color = Color.White,
                                        fontSize = 18.sp
                                    )
                                    // Pads the typed code with underscores up to 4: "12" shows as
                                    // "1 2 _ _".
                                    Text(
                                        (reception.code + "____".drop(reception.code.length)).toList()
                                            .joinToString(" "),
                                        color = Telecommande.JAUNE,
                                        fontSize = 56.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    if (reception.pagesIci > 0) Text(
                                        "Les ${reception.pagesIci} pages déjà sur ce téléphone seront remplacées.",
                                        color = orange,
                                        fontSize = 16.sp
                                    )
                                } else {
                                    Text(
                                        "Réception en cours : ${(progression.value * 100f).toInt()} %",
                                        color = Color.White,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    LinearProgressIndicator(
                                        progress = progression.value,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(10.dp),
                                        color = bien
                                    )
                                }
                            }
                        }

                        EtapeReception.MISE_EN_PLACE -> Text(
                            "Mise en place de la bibliothèque…",
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )

                        EtapeReception.ECHEC -> {}
                    }
                    if (reception.message.isNotEmpty()) Text(
                        reception.message,
                        color = orange,
                        fontSize = 18.sp
                    )
                    // Hidden during MISE_EN_PLACE, when fermerReception would refuse anyway.
                    if (reception.etape != EtapeReception.MISE_EN_PLACE) Button(
                        onClick = { activite.fermerReception() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 60.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (reception.etape == EtapeReception.ECHEC) Telecommande.VERT else Telecommande.ROUGE,
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            if (reception.etape == EtapeReception.ECHEC) "FERMER" else "ABANDONNER",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                if (reception.etape == EtapeReception.CODE) Column(
                    modifier = Modifier
                        .weight(0.8f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The empty cell in the last row becomes a spacer, so "0" stays in the middle
                    // column.
                    for (rangee in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("<", "0", ""))) Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        for (touche2 in rangee) {
                            if (touche2.isEmpty()) {
                                Spacer(Modifier.weight(1f));continue
                            }
                            Button(
                                onClick = {
                                    activite.touchePave(touche2)
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (touche2 == "<") Telecommande.GRIS else Color.White,
                                    contentColor = if (touche2 == "<") Color.White else Color.Black
                                )
                            ) {
                                Text(
                                    touche2,
                                    fontSize = 26.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate when the phone check is offered for the first time; proposerReception acts
     * only when it is true.
     */
    private var premierLancement: Boolean = false

    /** Proposée une fois, dès le premier lancement. */
    private var propositionReception: Boolean by mutableStateOf(false)

    /**
     * Offered once: the flag in Reglages is set before the page count, and the dialog appears only
     * when this phone has no pages.
     */
    private fun proposerReception() {
        if (!premierLancement || Reglages.receptionProposee) return
        Reglages.receptionProposee = true
        lifecycleScope.launch {
            // Appel sur un fil de fond : il ne doit pas figer l'écran.
            val ici = withContext(Dispatchers.IO) { ProposerReceptionIci(this@MainActivity)() }
            if (ici == 0) {
                propositionReception = true
                ttsManager?.speak(
                    "Vous changez de téléphone ? BelviNex peut copier ici, par le Wi-Fi, les livres de l'ancien téléphone."
                )
            }
        }
    }

    // === Recevoir d'un autre téléphone (pont Wi-Fi) ============================
    // Asks whether the user is changing phone: one button receives the library
    // from the other phone, the other dismisses the proposition.
    @Composable
    private fun DialogueProposition(activity: MainActivity) {
        Column(
            Modifier.fillMaxWidth().background(Color.Black).border(2.dp, Color.White).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("VOUS CHANGEZ DE TÉLÉPHONE ?", color = Telecommande.JAUNE, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                "Si BelviNex était installé sur un autre téléphone, ses livres, ses réglages et ses appareils reliés (téléviseur, télécommande) peuvent être copiés ici par le Wi-Fi. Possible aussi plus tard : PARAMÈTRES › Bibliothèque › RECEVOIR D'UN AUTRE TÉLÉPHONE.",
                color = Color.White, fontSize = 17.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // RECEVOIR closes the proposal and starts the search; PLUS TARD only closes it.
                Button(
                    onClick = { activity.propositionReception = false; activity.recevoirBibliotheque() },
                    modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Telecommande.VERT, contentColor = Color.White)
                ) { Text("RECEVOIR", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                Button(
                    onClick = { activity.propositionReception = false },
                    modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Telecommande.ROUGE, contentColor = Color.White)
                ) { Text("PLUS TARD", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }

    /** Annonce vocale du couplage : dite une seule fois par démarrage. */
    private var appairageAnnonce = false

    /**
     * Creates the state and services. The splash screen is installed before super.onCreate,
     * activity result launchers are registered during creation, and the engine callbacks are wired
     * before the first book loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        val ctx = this

        // Settings are loaded before the magnifier values are copied from them.
        org.belvinex.Reglages.init(this)
        loupeInverse             = org.belvinex.Reglages.loupeInverse
        loupeNoir                = org.belvinex.Reglages.loupePointNoir
        loupeAudioInverse        = org.belvinex.Reglages.loupeAudioInverse
        loupeAudioPageUnique     = org.belvinex.Reglages.loupeAudioPageUnique
        // Keeps the screen on while this activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        db            = AppDatabase.getDatabase(ctx)
        // Permission demandée par onResume (caméra) et sauvegarder (stockage sous Android 10).
        requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
        // Fichier de sauvegarde choisi par l'utilisateur : proposé à la restauration.
        choixSauvegarde = registerForActivityResult(ActivityResultContracts.OpenDocument()) { choisirSauvegardeEnCours(it) }

        // The lexicon is loaded before the background repair and correction, which run on IO in
        // separate try blocks so that one failure does not skip the other.
        Lexique.init(ctx)
        lifecycleScope.launch(Dispatchers.IO) {
            try { ReparationNumeros.lancer(ctx) }                       // répare les numéros de page
            catch (e: Exception) { Log.w("Reparation", "réparation des numéros : ${e.message}") }
            try { CorrectionPagesEnregistrees.lancer(ctx) }             // corrige les pages enregistrées
            catch (e: Exception) { Log.w("Lexique", "correction des pages : ${e.message}") }
        }

        initSoundPool()  // charge les sons

        ttsManager = TtsManager(ctx)

        // The server calls etatEcran to publish the state and commandeRecue for each command; the
        // pairing callback announces each newly linked device.
        serveurEcran = ServeurEcran(
            context        = ctx,
            etat           = ::etatEcran,
            commande       = ::commandeRecue,
        ).apply {
            appairage.surRelie = { annoncerAppareilRelie(it) }
            demarrer()
        }

        lifecycleScope.launch {
            while (true) {
                // Indicateur « téléviseur relié » — d'après le serveur
                teleReliee = serveurEcran?.teleReliee == true
                // Annonce du couplage, une seule fois, tant qu'aucun appareil n'est encore relié
                val app = serveurEcran?.appairage
                // Announced once per start, 4 s after launch, while the initial pairing is running
                // and no device is linked yet.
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
            // The previous context, so the book list is rebuilt only when the context turns into
            // "livres".
            var ctxPrec = ""   // contexte détecté à la boucle précédente
            while (true) {
                ctxPrec = if (telecommandeOuverte) {
                    val ecran = serveurEcran
                    ctxTeleTelecommande = if (ecran != null && ecran.teleReliee) ecran.contexteTele else ""
                    infoTeleTelecommande = if (ecran != null && ecran.teleReliee) ecran.infoTele else ""
                    // Liste des livres rafraîchie à l'entrée dans le contexte « livres »
                    if (ctxTeleTelecommande == "livres" && ctxPrec != "livres") {
                        val nb = withContext(Dispatchers.IO) { countPagesByBook() }
                        livresTelecommande = books.map { b ->
                            MenusTele.Livre(b.id, b.title, nb[b.id] ?: 0, b.termine)
                        }
                    }
                    ctxTeleTelecommande
                } else ""
                // Polls every 300 ms while the remote panel is open and every second otherwise.
                delay(if (telecommandeOuverte) 300L else 1000L)  // menu fermé : sondage lent
            }
        }

        ecranSansFil = EcranSansFil(this).apply {
            // The disconnect callback may come from another thread: spoken from the UI thread.
            surDeconnexion = { runOnUiThread { annoncerEcranDeconnecte() } }
            demarrer()
        }

        org.belvinex.Reglages.init(this)
        // Premier lancement : proposer la vérification une seule fois
        if (!org.belvinex.Reglages.verificationProposee) {
            org.belvinex.Reglages.verificationProposee = true
            verificationOuverte      = true
            premierLancement         = true
        }
        // Mise à jour du panneau « Écran sans fil » toutes les 250 ms
        lifecycleScope.launch { while (true) { majEcranSansFil(); delay(250L) } }
        // Each engine callback forwards to a method of this activity. Inside apply, this is the
        // engine, so pageCapturee and traitementTermine receive it.
        captureEngine = CaptureEngine(this).apply {
            // Video is only sent while a video client watches.
            videoVoulue = { videoDiffusee() }
            surImageVideo = { jpeg -> publierImageEcran(jpeg) }
            surAnnonceDecor = { m -> annoncerMessageCapture(m) }
            onNewPage = { page -> pageCapturee(this, page) }
            onCaptureDiscarded = { pages, auto -> pagesEnDouble(pages, auto) }
            onCaptureEmpty = { auto -> echecCapture(auto) }
            onTraitementEnCours = { annoncerTraitementEnCours() }
            onMemeVue = { annoncerMemePage() }
            onLimiteLite = { limiteVuesAtteinte() }
            onPagesTraitees = { pages -> pagesTraitees(pages) }
            onPrise = { photoPrise() }
            onReprise = { r -> repriseTerminee(r) }
            onPagesKept = { traitementTermine(this) }
            onFramingWarning = { raisons, auto -> pagesARevoir(raisons, auto) }
            onFramingDriftWarning = { bitmap, auto -> cadrageSuspect(bitmap, auto) }
        }

        lifecycleScope.launch {
            // The Lite view count is known before the first book opens, so the first photo, a retake included, is checked.
            recompterLiteOnIo()
            var allBooks = withContext(Dispatchers.IO) { loadAllBooks() }
            if (allBooks.isEmpty()) {
                val firstBookId = withContext(Dispatchers.IO) { insertFirstBook() }
                allBooks = withContext(Dispatchers.IO) { tousLesLivres() }
            }
            // first() relies on the list being non-empty after the first book is inserted; an
            // empty list here would throw NoSuchElementException.
            val book   = allBooks.first()
            withContext(Dispatchers.IO) { ouvrirLivre(book) }
            val pages  = withContext(Dispatchers.IO) { loadPagesOfBook(this@MainActivity, book) }
            // The three values are set together after the IO work, so screens never see pages of a
            // book other than activeBook.
            books      = allBooks; activeBook = book; pagesList = pages
            captureEngine?.bookId = book.id
        }

        setContent { EcranRacine { Racine() } }
    }

    /**
     * JPEG of the last audio-magnifier shot, read by the screen server from its thread.
     */
    @Volatile internal var loupeAudioJpeg: ByteArray? = null

    /** Numéro de l'image de la loupe audio, transmis au compagnon. */
    @Volatile internal var loupeAudioNumero: Int = 0

    /**
     * Serveur de l'écran sans fil. Tant que des clients vidéo sont
     * connectés, les images de la capture leur sont publiées et les
     * messages de la capture ne sont pas dits sur le téléphone.
     */
    internal var serveurEcran: ServeurEcran? = null

    /**
     * Immutable; every change builds a new instance, so the mutableStateOf holding it triggers
     * recomposition.
     */
    private class RepriseEcran(
        val folio: Int?,
        val message: String,
        val traitement: Boolean,
        val forcable: Boolean = false,
    )

    /** État présenté au compagnon de l'écran sans fil. */
    private fun etatEcran(): ServeurEcran.Etat {
        /**
         * Builds the snapshot the server publishes. With no book, defaults stand in for the
         * contrast, threshold and sharpness levels.
         */
        val livre = activeBook
        // Conversion du seuil de blanc (0–255) en multiplicateur de contraste.
        val contraste = (livre?.contrastLevel ?: 1.84f) *
            (255f / (255f - (livre?.whiteThreshold ?: 51f).coerceIn(0f, 240f)))
        return ServeurEcran.Etat(
            livre?.title ?: "",
            pagesList,
            currentPageIdx,
            isReadingMode,
            contraste,
            (livre?.whiteThreshold ?: 51f) + 255f -
                (livre?.sharpnessLevel ?: 2.52f) * 255f,
            captureEngine?.cameraActive == true,
            captureEngine?.annonceDecor ?: "",
            captureEngine?.numeroAnnonceDecor ?: 0,
            Reglages.ecranLecture.name,
            Reglages.lectureMuette,
            ecranCourant(),
            Reglages.menuTele.name,
            if (Reglages.masquerPagesVides)
                pagesList.indices.filter { Reglages.pageMasquee(pagesList[it].bodyText) } else emptyList(),
            Reglages.boutonMiseAuPoint,
            Reglages.derniereAction,
            books.map { it.id to it.title },
            livre?.id ?: -1,
            Reglages.afficherReglageContraste,
            loupeInverse,
            loupeNoir,
            loupeAudioInverse,
            repriseEcran?.message ?: "",
            repriseNumero,
            repriseEcran?.let { it.forcable && !it.traitement } == true,
            books.mapNotNull { l ->
                l.couverturePath?.let { l.id to it }
            }.toMap(),
            couvertureEcran?.let { e ->
                ServeurEcran.EtatCouverture(
                    e.etape.name.lowercase(),
                    e.message,
                    e.titreLu ?: "",
                    titreDuLivre(e.livreId),
                    e.livreId,
                )
            },
            books.filter { it.termine }.map { it.id }.toSet(),
            // Le texte de guidage n'est transmis qu'en capture en direct.
            if (isLiveCaptureMode) guidageTexte?.let {
                // Example: "PAGES 12 ET 13 · Capture guidée · 5 à saisir".
                if (guidageDetail.isNotEmpty()) "$it · $guidageDetail" else it
            } ?: "" else "",
            lectureDepuisCapture && isReadingMode,
            Reglages.voix,
            Reglages.chiffresTele,
            libelleTraitement(),
            avancementTraitement(),
            // Loupe audio : le numéro n'est transmis qu'en lecture directe,
            // avec un texte et une image disponibles.
            if (isDirectReadingMode && directReadingText != null && loupeAudioJpeg != null)
                loupeAudioNumero else 0,
            directReadingText?.let { t ->
                listOf(t.gauche, t.droite).filter { it.isNotBlank() }.joinToString("\n\n")
            } ?: "",
            loupeAudioJpeg,
            isDirectReadingMode && loupeAudioPageUnique,
            // Cadre de la page dans l'aperçu, au format « gauche,haut,droite,bas ».
            if (isDirectReadingMode && loupeAudioPageUnique) {
                // Run with a 4×3 source, the result is the normalised frame for a 4:3 capture. A
                // 1000×800 preview gives about "0.257,0.041,0.743,0.959".
                val c = cadrePagePhoto(apercuLoupeAudio, 4, 3)
                if (c != null)
                    "${c.left},${c.top},${c.right},${c.bottom}"
                else ""
            } else ""
        )
    }

    /** Commande reçue d'un appareil relié. */
    private fun commandeRecue(action: String): String = commandeDistante(action)

    /** Annonce vocale d'un appareil nouvellement relié. */
    private fun annoncerAppareilRelie(a: Appairage.Appareil) {
        // Posted to the UI thread before speaking.
        runOnUiThread {
            ttsManager?.speak(
                if (a.type == "commande") "Télécommande reliée."
                else "Téléviseur relié."
            )
        }
    }

    private fun annoncerEcranDeconnecte() {
        ttsManager?.speak("Écran sans fil déconnecté.")
    }

    private fun videoDiffusee(): Boolean =
        (serveurEcran?.clientsVideo ?: 0) > 0

    private fun publierImageEcran(jpeg: ByteArray) {
        serveurEcran?.publierImage(jpeg)
    }

    /** Les messages de la capture ne sont dits que sans client vidéo. */
    private fun annoncerMessageCapture(message: String) {
        // While a video client watches, capture messages are not spoken on the phone.
        if ((serveurEcran?.clientsVideo ?: 0) == 0) {
            ttsManager?.speak(message)
        }
    }

    /**
     * Flashes, plays the page sound and reloads the list in the engine's lifecycle scope; the cast
     * throws if the engine is not a LifecycleOwner.
     */
    private fun pageCapturee(engine: CaptureEngine, page: PageEntity) {
        lastCapturedPage = page
        showFlash = true
        playPageTurnSound()
        val livreId = activeBook?.id ?: page.bookId
        (engine as LifecycleOwner).lifecycleScope.launch {
            loadPagesList(livreId)
        }
    }

    private fun pagesEnDouble(discardedPages: List<PageEntity>, auto: Boolean) {
        // Example: confirmed numbers [14, 12, 14] give "Page 12, 14 en double".
        val numeros = discardedPages.mapNotNull { it.confirmedPageNum }.distinct().sorted()
        duplicateBannerMessage = if (numeros.isNotEmpty())
            "Page ${numeros.joinToString(", ")} en double : la prise la plus lisible est gardée."
        else "Page en double : la prise la plus lisible est gardée."
        duplicateBannerPages = discardedPages
        duplicateBannerWasAuto = auto
    }

    private fun echecCapture(auto: Boolean) {
        failureMessage = "Échec de la capture : aucune page détectée — reprenez la photo."
        failureFlashColor = Color.Red
        failureWasAuto = auto
        // A failed shot still consumes one rank of guidagePhotos, keeping photos and results
        // aligned.
        guidageApresResultat()
    }

    private fun annoncerTraitementEnCours() {
        ttsManager?.speak("Traitement en cours, patientez.")
    }

    private fun annoncerMemePage() {
        ttsManager?.speak("Même page.")
    }

    private fun limiteVuesAtteinte() {
        // Une photo de reprise refusée rend la carte de reprise : elle peut être annulée.
        repriseEcran?.let { repriseEcran = RepriseEcran(it.folio, Lite.MESSAGE_VUES, traitement = false) }
        montrerAvisLite(Lite.MESSAGE_VUES)
    }

    private fun pagesTraitees(pages: List<PageEntity>) {
        lirePagesTraitees(pages)
    }

    /** Guidage après une photo, seulement en capture en direct hors reprise et couverture. */
    private fun photoPrise() {
        // Guidance advances only during live capture with guidance on and no retake or cover
        // screen open.
        if (guidageTexte != null && isLiveCaptureMode && repriseEcran == null
            && couvertureEcran == null) {
            guidageApresPhoto()
        }
    }

    private fun repriseTerminee(resultat: BatchProcessor.ResultatReprise) {
        finReprise(resultat)
    }

    private fun traitementTermine(engine: CaptureEngine) {
        val livreId = activeBook?.id
        // The list is reloaded only when a book is active.
        if (livreId != null) {
            (engine as LifecycleOwner).lifecycleScope.launch {
                loadPagesList(livreId)
            }
        }
    }

    private fun pagesARevoir(reasons: List<*>, auto: Boolean) {
        pagesToReviewCount = pagesToReviewCount + reasons.size
    }

    /** Décadrage détecté : l'image est gardée pour l'avertissement, sauf en mode automatique. */
    private fun cadrageSuspect(bitmap: Bitmap, auto: Boolean) {
        // An automatic shot's bitmap is recycled at once; a manual one replaces the previous
        // warning bitmap, which is recycled first.
        if (auto) {
            bitmap.recycle()
        } else {
            framingDriftBitmap?.recycle()
            framingDriftBitmap = bitmap
            framingWarningMessage = "Cadrage suspect : décadrage détecté avant capture."
            framingWarningWasAuto = auto
        }
    }

    @Composable
    private fun EcranRacine(contenu: @Composable () -> Unit) {
        LectureOCRTheme {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                contenu()
            }
        }
    }

    /** Racine de l'interface : l'écran choisi d'après les drapeaux de mode (dans l'ordre
     *  d'ecranCourant), puis les dialogues et les voiles dessinés par-dessus. */
    @Composable
    internal fun Racine() {
        // Fin d'un lot : bilan et sauvegarde automatique, une fois le traitement fini.
        val progresLot = captureEngine?.ocrProgressFlow?.collectAsState()?.value
        // Both progress sources are collected so the end-of-batch effect below runs again on each
        // change.
        val chronoLot = Chrono.etat.collectAsState().value
        LaunchedEffect(progresLot, chronoLot) { finishLotBilan(progresLot, chronoLot) }
        LaunchedEffect(isReadingMode, isLiveCaptureMode) { recordLastAction() }
        // Runs again each time live capture opens or closes.
        LaunchedEffect(isLiveCaptureMode) { resetGuidageIfNotCapturing() }
        LaunchedEffect(Unit) { applyVoiceAfterDelay() }
        Box(Modifier.fillMaxSize()) {
            // The order is the screen priority; ecranCourant follows the same order but has no
            // case for the clichés.
            when {
                couvertureEcran != null -> EcranCouverture(couvertureEcran!!)
                repriseEcran != null -> EcranReprise(repriseEcran!!)
                clichesOuverts -> EcranCliches()
                isReadingMode -> EcranLecture()
                isFramingMode -> EcranCadrage()
                isLiveCaptureMode -> EcranCapture()
                isMagnifierMode -> EcranLoupe()
                isDirectReadingMode -> EcranLectureDirecte()
                isLibraryMode -> EcranBibliotheque()
                isParametresMode -> EcranParametres()
                isLivreMenu -> EcranMenuLivre()
                else -> EcranAccueil()
            }
            // Dialogues et écrans posés par-dessus quand leur état est posé.
            bilanLot?.let { DialogueBilanLot(it) }
            // Each dialog or panel appears while its state is set; clearing the state closes it.
            demandeBornes?.let { DialogueBornes(it) }
            demandeCloture?.let { DialogueCloture(it) }
            restaurationProposee?.let { (uri, infos) -> DialogueRestauration(uri, infos) }
            if (dialogueNom) DialogueNom()
            if (propositionReception) {
                Dialog(onDismissRequest = { propositionReception = false }) { DialogueProposition(this@MainActivity) }
            }
            if (verificationOuverte) VerificationTelephone(onFermer = ::fermerVerification, dire = ::direTexte)
            if (telecommandeOuverte) {
                TelecommandeTele(ctxTeleTelecommande, infoTeleTelecommande, lotEnTraitement,
                    livresTelecommande, envoyer = ::envoyerOrdre, onFermer = { telecommandeOuverte = false })
            }
            envoi?.let { EcranEnvoi(it) }
            reception?.let { EcranReception(it) }
            if (avisLite.isNotEmpty()) Dialog(onDismissRequest = { avisLite = "" }) { AvisLite(avisLite) }
            // Drawn last in the Box, above the screen content, for as long as the batch runs.
            if (lotEnTraitement) VoileTraitement()
        }
    }

    /** Grand bouton de l'accueil. */
    @Composable
    private fun BoutonAccueil(
        couleur: Color, onClick: () -> Unit, enabled: Boolean = true,
        contenu: @Composable RowScope.() -> Unit,
    ) {
        // Every home button shares a minimum height of 72 dp and black text.
        Button(
            onClick = onClick, enabled = enabled,
            modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
            colors = ButtonDefaults.buttonColors(containerColor = couleur, contentColor = Color.Black),
            content = contenu,
        )
    }

    /** Accueil : les grands boutons des modes, du livre actif et des livres. */
    @Composable
    private fun EcranAccueil() {
        val titreSaisi = remember { mutableStateOf("") }
        val saisieLivre = remember { mutableStateOf(false) }
        val livre = activeBook
        val titre = (livre?.title ?: "").ifBlank { "sans titre" }
        // Recomputed only when the pages or the validation counter change.
        val douteuses = remember(pagesList, douteusesVersion) { trouverDouteuses() }
        Column(
            Modifier.fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("BELVINEX LITE", color = Telecommande.JAUNE, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // A finished book offers no resume; it has to be reopened from the library first.
            if (livre?.termine != true) {
                BoutonAccueil(Color.Green, ::reprendreCaptureDepuisMenu) { ContenuReprendreCapture(titre) }
            }
            // Disabled when the book has no pages.
            BoutonAccueil(Color.White, ::continuerLecture, enabled = pagesList.isNotEmpty()) {
                Text("CONTINUER LA LECTURE", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            if (douteuses.isNotEmpty()) {
                BoutonAccueil(Color(0xFFFF9800), ::ouvrirDouteusesDepuisMenu) { ContenuDouteuses(douteuses) }
            }
            if (pagesList.isNotEmpty()) {
                BoutonAccueil(Color.White, ::clichesOuvertsDepuisMenu) {
                    Text("CLICHÉS DU LIVRE", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            BoutonAccueil(Color.Cyan, ::demarrerCapture) {
                Text("CAPTURE LIBRE", fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
            BoutonAccueil(Color.Cyan, ::demarrerLectureDirecte) {
                Text("LOUPE AUDIO", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            BoutonAccueil(Color.Cyan, { isMagnifierMode = true }) {
                Text("LOUPE", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            BoutonAccueil(Telecommande.JAUNE, { isLibraryMode = true }) {
                Text("CHOISIR UN LIVRE", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            BoutonAccueil(Telecommande.JAUNE, { ouvrirSaisieLivre(titreSaisi, saisieLivre) }) {
                Text("CRÉER UN NOUVEAU LIVRE", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            BoutonAccueil(Color.LightGray, { isLivreMenu = true }) {
                Text("LIVRE", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = { telecommandeOuverte = true },
                    modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray, contentColor = Color.White),
                ) { Text("TÉLÉCOMMANDE TV", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                Button(
                    onClick = { isParametresMode = true },
                    modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray, contentColor = Color.White),
                ) { Text("PARAMÈTRES", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            }
        }
        // Saisie du titre d'un nouveau livre, puis capture.
        if (saisieLivre.value) {
            Dialog(onDismissRequest = { fermerSaisieLivre(saisieLivre) }) {
                Column(
                    Modifier.fillMaxWidth().background(Color.Black).border(2.dp, Color.White).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Titre du nouveau livre", color = Color.White, fontSize = 18.sp)
                    OutlinedTextField(
                        value = titreSaisi.value,
                        onValueChange = { modifierTitreSaisi(titreSaisi, it) },
                        textStyle = TextStyle(color = Color.White, fontSize = 20.sp),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Closes the dialog, then creates the book and starts capture once it
                        // exists.
                        Button(
                            onClick = { fermerSaisieLivre(saisieLivre); creerLivreDepuisMenu(titreSaisi) },
                            modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Telecommande.VERT, contentColor = Color.White),
                        ) { Text("CRÉER ET CAPTURER", fontWeight = FontWeight.Bold) }
                        Button(
                            onClick = { fermerSaisieLivre(saisieLivre) },
                            modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Telecommande.ROUGE, contentColor = Color.White),
                        ) { Text("ANNULER") }
                    }
                }
            }
        }
    }

    /** Panneau du livre actif (menu du livre), refermé par FERMER. */
    @Composable
    private fun EcranMenuLivre() {
        val saisie = remember { mutableStateOf(false) }
        val titreSaisi = remember { mutableStateOf("") }
        val livre = activeBook
        Column(Modifier.fillMaxSize().background(Color.Black).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.weight(1f)) {
                menuLivreContent(livre, this@MainActivity, saisie, (livre?.title ?: "").ifBlank { "sans titre" }, titreSaisi)
            }
            Button(
                onClick = ::fermerMenuLivre,
                modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Telecommande.ROUGE, contentColor = Color.White),
            ) { Text("FERMER") }
        }
    }

    /** Bibliothèque : choisir, créer, renommer, supprimer, couverture, bornes, clore, rouvrir. */
    @Composable
    private fun EcranBibliotheque() {
        // Passes the library actions through; bounds requested from here are not for capture.
        BookLibraryScreen(
            books = books,
            selectedBookId = activeBook?.id,
            onSelectBook = { switchToBook(it) },
            onCreateBook = { createBook(it) },
            onRenameBook = ::renameBook,
            onDeleteBook = ::deleteBook,
            onCover = { ouvrirCouverture(it.id) },
            onPages = { demandeBornes = DemandeBornes(it.id, false) },
            onCloseBook = ::demanderCloture,
            onReopenBook = { rouvrir(it.id) },
            onClose = { isLibraryMode = false },
        )
    }

    /** Carte de la recapture d'une page, sur l'image de la caméra ; les gestes ne passent pas dessous. */
    @Composable
    private fun EcranReprise(ecran: RepriseEcran) {
        val engine = captureEngine
        // Sets decorVoulu on the engine while the card is shown; the disposal is left to
        // EcranRepriseDisposableEffect.
        if (engine != null) DisposableEffect(engine) {
            engine.decorVoulu = true
            EcranRepriseDisposableEffect(engine)
        }
        // The pointer handler consumes events so that taps do not reach screens underneath.
        Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { awaitPointerEventScope { ecranRepriseConsume() } }) {
            if (engine != null) CameraPreview(engine, Modifier.fillMaxSize())
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black).border(2.dp, Color.White).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("RECAPTURE" + (ecran.folio?.let { " DE LA PAGE $it" } ?: ""), color = Telecommande.JAUNE,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(ecran.message, color = Color.White, fontSize = 18.sp)
                // During processing only the message is shown; finReprise brings the buttons back.
                if (!ecran.traitement) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Button(
                            onClick = { photoReprise() },
                            modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Telecommande.VERT, contentColor = Color.White),
                        ) { Text("PHOTO", fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                        Button(
                            onClick = { annulerReprise() },
                            modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Telecommande.ROUGE, contentColor = Color.White),
                        ) { Text("ANNULER", fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                    }
                    if (ecran.forcable) {
                        Button(
                            onClick = { forcerReprise() },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                        ) { Text("ENREGISTRER QUAND MÊME", fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
                    }
                }
            }
        }
    }

    /** Carte de la photo de couverture : prise, traitement, puis titre lu à adopter ou non. */
    @Composable
    private fun EcranCouverture(ecran: CouvertureEcran) {
        val engine = captureEngine
        Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { awaitPointerEventScope { ecranCouvertureConsume() } }) {
            // The live preview is drawn only in the PRISE step.
            if (engine != null && ecran.etape == EtapeCouverture.PRISE) CameraPreview(engine, Modifier.fillMaxSize())
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black).border(2.dp, Color.White).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("COUVERTURE DE « ${titreDuLivre(ecran.livreId)} »", color = Telecommande.JAUNE,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(ecran.message, color = Color.White, fontSize = 18.sp)
                ecran.titreLu?.let { Text("« $it »", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                when (ecran.etape) {
                    EtapeCouverture.PRISE -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Button(
                            onClick = { photoCouverture() },
                            modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Telecommande.VERT, contentColor = Color.White),
                        ) { Text("PHOTO", fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                        Button(
                            onClick = { garderTitreCouverture() },
                            modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Telecommande.ROUGE, contentColor = Color.White),
                        ) { Text("ANNULER", fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                    }
                    EtapeCouverture.TRAITEMENT -> LinearProgressIndicator(Modifier.fillMaxWidth(), color = Color.Yellow)
                    EtapeCouverture.TITRE -> {
                        // The adopt button exists only when a title was read on the cover.
                        if (ecran.titreLu != null) Button(
                            onClick = { adopterTitreCouverture(ecran.titreLu) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Telecommande.VERT, contentColor = Color.White),
                        ) { Text("ADOPTER CE TITRE", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                        Button(
                            onClick = { reprendrePhotoCouverture() },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                        ) { Text("REPRENDRE LA PHOTO", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                        Button(
                            onClick = { garderTitreCouverture() },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Telecommande.ROUGE, contentColor = Color.White),
                        ) { Text("ANNULER", fontSize = 24.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }

    // Son de tournage de page
    private var soundPool: SoundPool? = null

    /**
     * Stays 0 when the sound pool is missing.
     */
    private var pageTurnSoundId: Int = 0

    internal fun fermerAppairage() {
        serveurEcran?.appairage?.fermer()
    }

    internal fun retirerAppareil(appareil: String) {
        serveurEcran?.appairage?.retirer(appareil)
    }

    // Applique la voix choisie (ou celle des réglages si vide) et la fait entendre
    internal fun essayerVoix(nom: String) {
        // An empty name applies the voice stored in settings.
        ttsManager?.appliquerVoix(nom.ifEmpty { Reglages.voix })
        ttsManager?.speak("Bonjour, je suis la voix qui vous lira vos livres.")
        if (nom != Reglages.voix) {
            lifecycleScope.launch {
                Reglages.voix = nom
            }
        }
    }

    /**
     * Applies the saved capture defaults and opens live capture without guidance.
     */
    private fun demarrerCapture() {
        appliquerReglagesCapture()
        isLiveCaptureMode = true
    }

    private fun demarrerLectureDirecte() {
        // The same exposure of −2 is used by the remote "loupeocr" command.
        captureEngine?.lockCurrentFocus(false)
        captureEngine?.setExposure(-2)
        isDirectReadingMode = true
    }

    @Composable
    private fun AvisLite(message: String) {
        Column(
            modifier = Modifier
                .background(Color.Black)
                .border(2.dp, Telecommande.JAUNE)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                "BELVINEX LITE",
                color = Telecommande.JAUNE,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Text(message, color = Color.White, fontSize = 20.sp)
            Button(
                onClick = { avisLite = "" },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Telecommande.VERT,
                    contentColor = Color.White
                )
            ) {
                Text("OK")
            }
        }
    }

    internal fun fermerCliches() {
        clichesOuverts = false
        clicheARouvrir = null
    }

    // Ouvre la lecture sur la page issue du cliché, si elle est dans la liste
    internal fun lirePageDepuisCliche(p: PageEntity) {
        // Does nothing if the page is no longer in the list; otherwise reading opens on it and
        // remembers its cliché.
        val idx = pagesList.indexOfFirst { it.id == p.id }
        if (idx >= 0) {
            clichesOuverts = false
            lectureDepuisCapture = false
            lectureDepuisCliche = p.captureId
            currentPageIdx = idx
            isReadingMode = true
        }
    }

    internal fun changerNumeroPage(p: PageEntity, num: Int) {
        lifecycleScope.launch {
            // The list is read again after the update so that clichés and reading show the new
            // number.
            updatePageNumber(p, num)
            // La liste relue montre le nouveau numéro aux clichés et à la lecture.
            pagesList = withContext(Dispatchers.IO) { readPagesOfBook(p.bookId) }
        }
    }

    internal fun basculerPageBlanche(p: PageEntity) {
        // The state is read before the coroutine starts, so the toggle is based on the page as it
        // was shown.
        val blancheDeclaree = PagesDouteuses.blancheDeclaree(p)
        lifecycleScope.launch {
            declarerBlanche(p, !blancheDeclaree)
        }
    }

    // Déclare la page blanche (texte, image et mise en page effacés) ou retire la page blanche.
    private suspend fun declarerBlanche(p: PageEntity, blanche: Boolean) {
        // A page without a folio is saved as folio 0.
        if (blanche) refreshPagesAfterSave(p.copy(bodyText = "", pageImagePath = null, layoutJson = null), folioDe(p) ?: 0)
        else deletePageAndRefresh(p, true)
    }

    private fun envoyerOrdre(ordre: String) {
        serveurEcran?.envoyerATele(ordre)
    }

    private fun fermerVerification() {
        // The reception proposal comes only after the phone check is closed.
        verificationOuverte = false
        proposerReception()
    }

    private fun direTexte(texte: String) {
        ttsManager?.speak(texte)
    }

    // Abandonne l'image de dérive et repasse en mode cadrage
    internal fun recadrer() {
        // Drops the warning and its image, then leaves live capture for framing mode.
        framingDriftBitmap?.recycle()
        framingDriftBitmap = null
        framingWarningMessage = null
        isLiveCaptureMode = false
        isFramingMode = true
    }

    internal fun ignorerDerive() {
        framingDriftBitmap?.recycle()
        framingDriftBitmap = null
        framingWarningMessage = null
    }

    private fun initSoundPool() {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // A single stream, so a new page sound replaces one still playing.
        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(attrs)
            .build()
        pageTurnSoundId = soundPool?.load(this, R.raw.page_turn, 1) ?: 0
    }

    internal fun playPageTurnSound() {
        // Full volume on both channels, no loop, normal rate.
        soundPool?.play(pageTurnSoundId, 1f, 1f, 0, 0, 1f)
    }

    /**
     * The coloured contactor keys arrive as the PROG colour key codes.
     */
    private val KEYCODE_CONTACTOR_BLUE = KeyEvent.KEYCODE_PROG_BLUE

    private val KEYCODE_CONTACTOR_RED = KeyEvent.KEYCODE_PROG_RED

    private val KEYCODE_CONTACTOR_YELLOW = KeyEvent.KEYCODE_PROG_YELLOW

    private val KEYCODE_CONTACTOR_GREEN = KeyEvent.KEYCODE_PROG_GREEN

    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    /** Choix du fichier à restaurer (types MIME acceptés). */
    internal lateinit var choixSauvegarde: ActivityResultLauncher<Array<String>>

    // Délais d'immobilité proposés avant la photo automatique (ms)
    private val cadences: List<Long> = listOf(500L, 1000L, 1500L, 2000L, 3000L)

    // Signal sonore d'alerte : un bip long, ou trois bips courts plus forts si insistant.
    internal suspend fun playAlertBeep(insistent: Boolean = false) {
        // insistent gives three 150 ms tones 220 ms apart at volume 100; otherwise one 300 ms tone
        // at 90. CancellationException is rethrown so cancellation still stops the caller, and the
        // generator is released in every path.
        var generator: ToneGenerator? = null
        try {
            generator = ToneGenerator(AudioManager.STREAM_MUSIC, if (insistent) 100 else 90)
            if (insistent) {
                repeat(3) {
                    generator.startTone(ToneGenerator.TONE_PROP_BEEP2, 150)
                    delay(220L)
                }
            } else {
                generator.startTone(ToneGenerator.TONE_PROP_BEEP2, 300)
                delay(300L)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("testOCRMainActivity", "Erreur signal sonore d'alerte", e)
        } finally {
            generator?.release()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Logs each first press with its device, to identify pedals.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val nomChoc = KeyEvent.keyCodeToString(event.keyCode)
            val peripherique = event.device?.name ?: "inconnu"
            Log.i(
                "testOCRMainActivity",
                "touche recue : code=${event.keyCode} ($nomChoc) " +
                    "source=${event.source} peripherique='$peripherique' " +
                    "capture=$isLiveCaptureMode cadrage=$isFramingMode"
            )
        }
        // ESPACE (62), envoye par la pedale, est pris ici, avant les vues.
        if (event.keyCode == KeyEvent.KEYCODE_SPACE) {
            // Ecran de couverture : la pedale ne prend que la photo de couverture.
            if (couvertureEcran != null) {
                // Both down and up events return true, so views never receive SPACE while a card
                // is shown.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    photoCouverture()
                }
                return true
            }
            // Reprise a l'unite : la pedale ne prend que la photo de reprise.
            if (repriseEcran != null) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    photoReprise()
                }
                return true
            }
            // In capture or framing SPACE triggers a shot with the 600 ms debounce; elsewhere it
            // goes to the views.
            if (isLiveCaptureMode || isFramingMode) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    val now = System.currentTimeMillis()
                    if (now - lastPedalTriggerAt >= 600L) {
                        lastPedalTriggerAt = now
                        Log.i("testOCRMainActivity", "ESPACE -> capture (intercepté avant les vues)")
                        captureEngine?.onPedalPressed()
                    }
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // pendant un traitement, toutes les touches sauf HOME sont ignorees
        if (lotEnTraitement && keyCode != KeyEvent.KEYCODE_HOME) return true

        // En loupe, les touches de volume reglent le zoom partage.
        if (isMagnifierMode && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Example: 3.9 plus 0.2 gives 4.0, the cap; 1.1 minus 0.2 gives 1.0.
            sharedZoom = if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                (sharedZoom + 0.2f).coerceAtMost(4f) else (sharedZoom - 0.2f).coerceAtLeast(1f)
            captureEngine?.setZoom(sharedZoom)
            return true
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event != null && event.repeatCount > 0) return true

            // Anti-rebond commun a tous les declenchements de pedale.
            val now = System.currentTimeMillis()
            // The volume keys share the debounce with the other triggers.
            if (now - lastPedalTriggerAt < 600L) return true
            lastPedalTriggerAt = now

            if (couvertureEcran != null) {
                // Ecran de couverture : une photo de couverture, jamais de changement de vue.
                lastPedalTriggerAt = 0L
                photoCouverture()
            } else if (repriseEcran != null) {
                // Reprise a l'unite : une photo de reprise, jamais de changement de vue.
                lastPedalTriggerAt = 0L
                photoReprise()
            } else if (isReadingMode) {
                // Vue de lecture : la pedale tourne les pages.
                val sens = if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 1 else -1
                // VOLUME_DOWN moves forward and VOLUME_UP back, skipping hidden pages; nothing
                // happens at either end.
                pageSuivanteVisible(currentPageIdx, sens)?.let {
                    currentPageIdx = it
                    playPageTurnSound()
                }
            } else if (isLiveCaptureMode || isFramingMode) {
                captureEngine?.onPedalPressed()
            }
            return true
        }

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        ) {
            if (event != null && event.repeatCount > 0) return true
            // photoCouverture and photoReprise apply the debounce themselves.
            if (couvertureEcran != null) {
                // Ecran de couverture : photo de couverture uniquement.
                photoCouverture()
                return true
            } else if (repriseEcran != null) {
                // Reprise a l'unite : photo uniquement.
                photoReprise()
                return true
            } else if (isLiveCaptureMode || isFramingMode) {
                val now = System.currentTimeMillis()
                if (now - lastPedalTriggerAt < 600L) return true
                lastPedalTriggerAt = now
                captureEngine?.onPedalPressed()
                return true
            }
        }

        if (isReadingMode) {
            when (keyCode) {
                KEYCODE_CONTACTOR_RED -> {
                    ttsManager?.stop()
                    isTtsSpeaking = false
                    isReadingMode = false
                    return true
                }
                KEYCODE_CONTACTOR_YELLOW -> {
                    readerPendingKeyAction = ReaderKeyAction.REQUEST_TEXT_MODE
                    return true
                }
                KEYCODE_CONTACTOR_BLUE -> {
                    readerPendingKeyAction = ReaderKeyAction.REQUEST_IMAGE_MODE
                    return true
                }
                KEYCODE_CONTACTOR_GREEN -> {
                    // Green returns to capture when reading came from capture; otherwise it reads
                    // the page aloud.
                    if (!retourCaptureApresLecture()) speakPage(currentPageIdx)
                    return true
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Asked again on each resume until the camera permission is granted.
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Commande recue a distance : executee sur le thread UI, la reponse est attendue au plus 2 s.
    internal fun commandeDistante(action: String): String {
        // Runs the command on the UI thread through a FutureTask; the calling thread waits up to 2
        // s and replies "sans réponse" on timeout or error.
        val tache = FutureTask {
            // pendant un traitement, seuls l'etat et les changements de vue sont acceptes
            if (lotEnTraitement && action != "etat"
                && !action.startsWith("vue-")) {
                return@FutureTask "Traitement en cours, patientez"
            }
            // changement de vue
            navigationDistante(action)?.let { return@FutureTask it }
            when (action) {
                "cadence+", "cadence-", "cadence" -> return@FutureTask changerCadence(action)
                "page-unique" -> return@FutureTask basculerPageUniqueLoupeAudio()
            }
            // Lecture directe avec un texte deja lu : ces commandes pilotent la lecture.
            if (isDirectReadingMode && directReadingText != null) {
                when (action) {
                    "nouvelle" -> {
                        ttsManager?.stop()
                        libererLectureDirecte()
                        nouvelleCaptureLoupeAudio()
                        return@FutureTask "Nouvelle capture : posez le document"
                    }
                    "capture" -> return@FutureTask if (directReadingStatus == "Lecture…") {
                        ttsManager?.stop()
                        libererLectureDirecte()
                        "Silence"
                    } else if (isDirectReadingBusy) {
                        "Patientez"
                    } else {
                        lireTexteLoupeAudio()
                        "Lecture du texte"
                    }
                    "inverse" -> {
                        loupeAudioInverse = !loupeAudioInverse
                        Reglages.loupeAudioInverse = loupeAudioInverse
                        return@FutureTask if (loupeAudioInverse) "Inversé" else "Positif"
                    }
                }
            }
            // Other commands need the camera, so unknown ones are answered before the camera is
            // checked.
            if (action !in setOf(
                    "capture", "zoom+", "zoom-", "loupe-zoom", "noir+", "noir-", "inverse",
                    "expo+", "expo-", "torche", "map", "lot", "fin", "auto", "etat"
                )
            ) {
                return@FutureTask "commande inconnue : $action"
            }
            // Commands from here on need an active camera.
            val engine = captureEngine?.takeIf { it.cameraActive }
                ?: return@FutureTask "caméra fermée"
            when (action) {
                "loupe-zoom" -> "Zoom ${"%.2f".format(engine.zoomLevel)}"
                "torche" -> {
                    engine.toggleTorch()
                    if (engine.isTorchOn) "Lampe allumée" else "Lampe éteinte"
                }
                "map" -> {
                    engine.lockCurrentFocus(false)
                    "Mise au point automatique"
                }
                "lot" -> if (guidageTexte != null) {
                    // En capture guidee, le lot ne s'applique pas.
                    "Capture guidée : page par page, chaque photo vérifiée"
                } else {
                    engine.setBatchProcessingEnabled(!engine.isBatchProcessingEnabled)
                    if (engine.isBatchProcessingEnabled) "Capture par lot : photos mises en attente"
                    else "Capture page par page : chaque photo traitée aussitôt"
                }
                "auto" -> {
                    engine.setAutoCaptureMode(!engine.isAutoCaptureEnabled)
                    if (engine.isAutoCaptureEnabled) "Déclenchement automatique" else "Déclenchement manuel"
                }
                "fin" -> if (isLiveCaptureMode || isFramingMode) finDeCapture() else "pas en capture"
                "etat" -> (if (engine.isBatchProcessingEnabled) "Par lot, ${engine.capturesEnAttente} en attente" else "Page par page") +
                    (if (engine.isAutoCaptureEnabled) ", automatique" else "")
                "expo+", "expo-" -> {
                    // The exposure moves by 1 step per command.
                    engine.setExposure(engine.currentExposure + if (action == "expo+") 1 else -1)
                    "Exposition ${engine.currentExposure}"
                }
                "noir+", "noir-" -> {
                    if (!isMagnifierMode) "pas en loupe"
                    else {
                        // Example: 196 plus 8 gives 200, the cap.
                        loupeNoir = (loupeNoir + if (action == "noir+") 8 else -8)
                            .coerceIn(0, 200)
                        // Memorise aussitot dans les reglages.
                        Reglages.loupePointNoir = loupeNoir
                        ouvrirReglageLoupe("noir")
                        "Point noir $loupeNoir"
                    }
                }
                "zoom+", "zoom-" -> {
                    // Plafond du zoom : 6 en loupe, 5 sinon.
                    val z = (engine.zoomLevel + if (action == "zoom+") 0.25f else -0.25f)
                        .coerceIn(1f, if (isMagnifierMode) 6f else 5f)
                    engine.setZoom(z)
                    // en loupe, le zoom partage suit
                    if (isMagnifierMode) sharedZoom = z
                    "Zoom ${"%.2f".format(z)}"
                }
                "capture" -> when {
                    couvertureEcran != null -> photoCouverture()
                    repriseEcran != null -> photoReprise()
                    isDirectReadingMode -> {
                        if (isDirectReadingBusy) {
                            "Lecture déjà en cours"
                        } else if (directReadingText != null) {
                            lireTexteLoupeAudio()
                            "Lecture du texte"
                        } else {
                            performDirectReading()
                            "Lecture de la page"
                        }
                    }
                    (isLiveCaptureMode || isFramingMode) -> {
                        val now = System.currentTimeMillis()
                        if (now - lastPedalTriggerAt < 600L) {
                            "capture déjà en cours"
                        } else {
                            lastPedalTriggerAt = now
                            engine.onPedalPressed()
                            "Capture"
                        }
                    }
                    else -> "pas en capture"
                }
                "inverse" -> if (isMagnifierMode) {
                    loupeInverse = !loupeInverse
                    Reglages.loupeInverse = loupeInverse
                    if (loupeInverse) "Inversé" else "Positif"
                } else if (isDirectReadingMode) {
                    loupeAudioInverse = !loupeAudioInverse
                    Reglages.loupeAudioInverse = loupeAudioInverse
                    if (loupeAudioInverse) "Inversé" else "Positif"
                } else {
                    "pas en loupe"
                }
                else -> "commande inconnue : $action"
            }
        }
        // Posts the task; the reply waits for it below.
        runOnUiThread(tache)
        return try {
            tache.get(2, TimeUnit.SECONDS)
        } catch (e: Exception) {
            "sans réponse"
        }
    }

    private fun changerCadence(action: String): String {
        // Finds the first delay at or above the current one, or the last. Example: 1200 ms gives
        // 1500; "cadence+" goes to 2000, "cadence-" to 1000, and "cadence" wraps from 3000 to 500.
        val idx = cadences.indexOfFirst { it >= Reglages.delaiStabilisationMs }
            .let { if (it >= 0) it else cadences.size - 1 }
        val nouvel = when (action) {
            "cadence+" -> (idx + 1).coerceAtMost(cadences.size - 1)
            "cadence-" -> (idx - 1).coerceAtLeast(0)
            else -> (idx + 1) % cadences.size
        }
        Reglages.delaiStabilisationMs = cadences[nouvel]
        val message = "Photo automatique après ${libelleCadence(cadences[nouvel])} d'immobilité"
        // annonce par le televiseur s'il la prend, sinon par la synthese vocale du telephone
        if (serveurEcran?.envoyerATele("dire_$message") == true) return message
        ttsManager?.speak(message)
        return message
    }

    /**
     * Examples: 1500 gives "1,5 s", 2000 gives "2 s" and 500 gives "0,5 s".
     */
    private fun libelleCadence(ms: Long): String =
        if (ms % 1000L == 0L) "${ms / 1000} s" else "${ms / 1000},${(ms % 1000L) / 100} s"

    /**
     * Counter published by etatEcran and incremented when pages or the retake change, so clients
     * can reload.
     */
    @Volatile
    internal var repriseNumero = 0

    /** Vrai quand la lecture vient de la capture en direct :
     *  la touche verte retourne alors à la capture. */
    internal var lectureDepuisCapture by mutableStateOf(false)

    /** Illustrations proposées par la capture et leur dialogue : gardés pendant la lecture qui suit la photo. */
    internal val illustrationsProposees = mutableStateOf<List<PageEntity>>(emptyList())
    /**
     * The proposed illustrations and the dialog flag stay set for the reading that follows the
     * photo.
     */
    internal val dialogueIllustrations = mutableStateOf(false)

    /** Numéro du cliché d'où vient la lecture, ou null hors de cette lecture. */
    internal var lectureDepuisCliche by mutableStateOf<Int?>(null)

    /** Cliché à rouvrir après retour de la lecture, ou null. */
    internal var clicheARouvrir by mutableStateOf<Int?>(null)

    /** Cliché suivant, ou null. */
    private var clicheSuivant by mutableStateOf<Int?>(null)

    /** Supprime les pages du livre actif et repart d'une ardoise vierge. */
    internal fun effacerLivreActif() {
        // The one-argument effacerLivreActif below is another overload that does the deletion.
        val book = activeBook ?: return
        // Accès à la base hors du fil principal.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { effacerLivreActif(book) }
            pagesList = emptyList()
            lastCapturedPage = null
            currentPageIdx = 0
        }
    }

    /** L'écran que voit actuellement l'utilisateur. */
    private fun ecranCourant(): String = when {
        // These names are the screen values sent to the server.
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
    internal fun basculerPageUniqueLoupeAudio(): String {
        // The new value is saved at once; the TV speaks it when it accepts it.
        loupeAudioPageUnique = !loupeAudioPageUnique
        Reglages.loupeAudioPageUnique = loupeAudioPageUnique
        val annonce = if (loupeAudioPageUnique) "Une page" else "Deux pages"
        if (serveurEcran?.envoyerATele("dire_$annonce") != true) ttsManager?.speak(annonce)
        return annonce
    }

    /** Libère la lecture directe si elle est en cours de lecture. */
    internal fun libererLectureDirecte() {
        // Releases only during reading aloud; a capture in progress stays busy.
        if (directReadingStatus == "Lecture\u2026") {
            directReadingStatus = ""
            isDirectReadingBusy = false
        }
    }

    /** Après le traitement de pages capturées en direct, passe en lecture sur la
     *  première et l'annonce. La touche verte ramène alors à la capture. */
    private fun lirePagesTraitees(list: List<PageEntity>) {
            // Runs only without batch processing (a null engine also returns) during live capture,
            // with no retake or cover open and outside a catch-up session.
            if (captureEngine?.isBatchProcessingEnabled != false) return
            if (!isLiveCaptureMode || repriseEcran != null || couvertureEcran != null) return
            if (guidageRattrapage && rattrapageListe != null) return
            val bookId = activeBook?.id ?: list.first().bookId
            lifecycleScope.launch {
                // The one-argument lirePagesTraitees is another overload that loads the pages on
                // IO.
                pagesList = withContext(Dispatchers.IO) { lirePagesTraitees(bookId) }
                val index = pagesList.indexOfFirst { it.id == list.first().id }
                // Live capture may have closed during the load; reading then does not open.
                if (index < 0 || !isLiveCaptureMode) return@launch
                isLiveCaptureMode = false
                lectureDepuisCapture = true
                currentPageIdx = index
                isReadingMode = true
                val folios = list.mapNotNull { folioDe(it) }
                // Example: folios 12 and 13 give "Pages 12 et 13".
                val annonce = when {
                    folios.isEmpty() -> "Page enregistrée"
                    folios.size == 1 -> "Page ${folios[0]}"
                    else -> "Pages " + folios.joinToString(" et ")
                }
                ttsManager?.speak("$annonce. Touche verte : retour à la capture.")
            }
    }

    /** Supprime la page en cours de lecture, avec confirmation sonore. */
    private fun supprimerPageCourante(): String {
        // Speech stops before the deletion, and the list is reloaded after it.
        val page = pagesList.getOrNull(currentPageIdx) ?: return "Aucune page"
        val numero = folioDe(page)
        val nom = if (numero != null) "Page $numero" else "Page sans numéro"
        // Arrêt immédiat de la lecture en cours, puis accès disque dans l'IO.
        ttsManager?.stop()
        isTtsSpeaking = false; motParle = null
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { deleteCurrentPage(page) }
            val bookId = activeBook?.id ?: page.bookId
            pagesList = withContext(Dispatchers.IO) { readPagesOfBook(bookId) }
            repriseNumero++
            if (pagesList.isEmpty()) {
                isReadingMode = false
                ttsManager?.speak("$nom supprimée. Le livre n'a plus de page.")
            } else {
                currentPageIdx = currentPageIdx.coerceIn(0, pagesList.size - 1)
                ttsManager?.speak("$nom supprimée.")
            }
        }
        return "$nom supprimée"
    }

    /** Rouvre les clichés sur celui d'où venait la lecture. */
    internal fun retourClichesApresLecture() {
        // Reopens the clichés on the one reading came from.
        val numero = lectureDepuisCliche ?: return
        lectureDepuisCliche = null
        ttsManager?.stop(); isTtsSpeaking = false
        isReadingMode = false
        clicheARouvrir = numero
        clichesOuverts = true
    }

    /** Clôt la lecture ouverte depuis la capture pour reprendre la capture.
     *  N'agit qu'en tel contexte. */
    internal fun retourCaptureApresLecture(): Boolean {
        // Returns false outside reading that came from capture, so the green key reads the page
        // instead.
        if (!lectureDepuisCapture) return false
        lectureDepuisCapture = false
        ttsManager?.stop(); isTtsSpeaking = false
        isReadingMode = false
        reprendreCapture()
        return true
    }

    /** Retour à l'accueil : clôt modes/lectures/réglage et coupe la voix. */
    internal fun allerAccueil() {
        // Resets the screen flags, the reading sources, the catch-up list and the retake and cover
        // cards. The active book and its pages are kept.
        lectureDepuisCapture = false; lectureDepuisCliche = null; clicheARouvrir = null
        clichesOuverts = false
        retourCliches = null
        rattrapageListe = null
        desarmerDeclenchementManquantes()
        // Closing through fermerReprise restores the batch setting.
        if (repriseEcran != null) fermerReprise()
        couvertureEcran = null
        ttsManager?.stop(); isTtsSpeaking = false
        libererLectureDirecte()
        isReadingMode = false
        isLiveCaptureMode = false; isFramingMode = false
        isMagnifierMode = false; isDirectReadingMode = false
        isLibraryMode = false; isParametresMode = false
        isLivreMenu = false
        reglageLoupe = null
    }

    /**
     * Applique une commande distante et renvoie une phrase donnant l'état
     * obtenu. null si commande inconnue.
     */
    internal fun navigationDistante(action: String): String? {
        // Returns null for a command it does not handle, so commandeDistante tries the camera
        // commands next.
        if (action == "accueil") {
            allerAccueil()
            return "Accueil"
        }
        if (action == "appairage") {
            return ouvrirAppairage()
        }
        if (action == "supprimer-page") {
            return if (isReadingMode) supprimerPageCourante() else "Pas en lecture"
        }
        // The exact "supprimer-page" is matched first; this form carries a page index.
        if (action.startsWith("supprimer-page-")) {
            if (!isReadingMode) return "Pas en lecture"
            val idx = action.removePrefix("supprimer-page-").toIntOrNull()
            if (idx == null || idx !in pagesList.indices) return "Page inconnue"
            currentPageIdx = idx
            return supprimerPageCourante()
        }
        if (action.startsWith("recapturer-")) {
            if (!isReadingMode) return "Pas en lecture"
            val idx = action.removePrefix("recapturer-").toIntOrNull()
            if (idx == null || idx !in pagesList.indices) return "Page inconnue"
            currentPageIdx = idx
            return recapturerPage()
        }
        // Works outside reading mode too and replies "vue:idx"; speech stops only when the page
        // changes.
        if (action.startsWith("vue-")) {
            val idx = action.removePrefix("vue-").toIntOrNull()
            if (idx == null || idx !in pagesList.indices) return "Page inconnue"
            if (idx != currentPageIdx) {
                if (isTtsSpeaking) {
                    ttsManager?.stop()
                    isTtsSpeaking = false
                    motParle = null
                }
                currentPageIdx = idx
            }
            return "vue:$idx"
        }
        // Reading aloud continues on the new page if it was running.
        if (action == "page+" || action == "page-") {
            if (!isReadingMode) return "Pas en lecture"
            val sens = if (action == "page+") 1 else -1
            val cible = pageSuivanteVisible(currentPageIdx, sens)
                ?: return if (sens > 0) "Dernière page" else "Première page"
            val parlait = isTtsSpeaking
            ttsManager?.stop()
            isTtsSpeaking = false
            motParle = null
            currentPageIdx = cible
            playPageTurnSound()
            if (parlait) speakPage(cible)
            // cible comes from pageSuivanteVisible, so the index is valid.
            return folioDe(pagesList[cible])?.let { "Page $it" } ?: "Page sans numéro"
        }
        if (action == "lire-page") {
            if (!isReadingMode) return "Pas en lecture"
            if (isTtsSpeaking) {
                ttsManager?.stop()
                isTtsSpeaking = false
                motParle = null
                return "Lecture arrêtée"
            }
            speakPage(currentPageIdx)
            return "Lecture"
        }
        if (action == "retour-capture") {
            return if (retourCaptureApresLecture()) "Capture" else "Pas de capture en cours"
        }
        if (action == "silence") {
            ttsManager?.stop()
            isTtsSpeaking = false
            libererLectureDirecte()
            return "Silence"
        }
        if (action == "lire") {
            if (pagesList.isEmpty()) return "Aucune page dans ce livre"
            allerAccueil()
            continuerLecture()
            return "Lecture de « ${activeBook?.title ?: ""} »"
        }
        if (action == "capturer") {
            allerAccueil()
            return reprendreCapture()
        }
        if (action == "recapturer") return recapturerPage()
        if (action == "annuler-reprise") return annulerReprise()
        if (action == "forcer-reprise") return forcerReprise()
        // An unparsable id becomes −1, which matches no book.
        if (action.startsWith("couverture-livre-")) {
            val id = action.removePrefix("couverture-livre-").toIntOrNull() ?: -1
            if (books.any { it.id == id }) {
                allerAccueil()
                return ouvrirCouverture(id)
            }
            return "Livre inconnu"
        }
        if (action == "couverture-adopter") {
            return adopterTitreCouverture(couvertureEcran?.titreLu)
        }
        if (action == "couverture-garder" || action == "annuler-couverture") {
            return garderTitreCouverture()
        }
        if (action == "couverture-reprendre") return reprendrePhotoCouverture()
        // Replies "index:idx" or "absente"; the page changes only in reading mode.
        if (action.startsWith("folio-")) {
            val idx = action.removePrefix("folio-").toIntOrNull()?.let { indexDuFolio(it) } ?: -1
            if (idx < 0) return "absente"
            if (isReadingMode) currentPageIdx = idx
            return "index:$idx"
        }
        if (action == "loupe") {
            allerAccueil()
            isMagnifierMode = true
            return "Loupe"
        }
        if (action == "loupeocr") {
            allerAccueil()
            captureEngine?.lockCurrentFocus(false)
            captureEngine?.setExposure(-2)
            isDirectReadingMode = true
            return "Loupe audio"
        }
        if (action.startsWith("capturer-livre-")) {
            val id = action.removePrefix("capturer-livre-").toIntOrNull()
            val livre = id?.let { n -> books.firstOrNull { it.id == n } } ?: return "Livre inconnu"
            // A finished book is refused with the way to reopen it.
            if (livre.termine) {
                return "« ${livre.title} » est terminé (MES LIVRES › ROUVRIR pour le compléter)"
            }
            if (livre.id == activeBook?.id) {
                allerAccueil()
                return reprendreCapture()
            }
            allerAccueil()
            // Capture resumes after the switch finishes loading the pages.
            switchToBook(livre) { reprendreCapture() }
            return "Capture de « ${livre.title} »"
        }
        if (action.startsWith("livre-")) {
            val id = action.removePrefix("livre-").toIntOrNull()
            val livre = id?.let { n -> books.firstOrNull { it.id == n } } ?: return "Livre inconnu"
            allerAccueil()
            switchToBook(livre) { if (pagesList.isNotEmpty()) continuerLecture() }
            return "Livre « ${livre.title} »"
        }
        return null
    }

    /**
     * Uses the same number rule as folioDe.
     */
    private fun indexDuFolio(folio: Int): Int =
        pagesList.indexOfFirst { (it.confirmedPageNum ?: it.detectedPageNum) == folio }

    // Règle "sans pages vides" (Réglages) : une page vide masquée n'est pas visible.
    private fun pageVisible(i: Int): Boolean {
        // An index outside the list counts as hidden.
        val p = pagesList.getOrNull(i) ?: return false
        return !Reglages.masquerPagesVides || !Reglages.pageMasquee(p.bodyText)
    }

    /**
     * Example: pages 0..4 with page 3 hidden give 4 from 2 going forward, and null from 4.
     */
    internal fun pageSuivanteVisible(depuis: Int, sens: Int): Int? {
        var i = depuis + sens
        while (i in pagesList.indices) {
            if (pageVisible(i)) return i
            i += sens
        }
        return null
    }

    /** Met à jour le livre en base avec [maj], puis rafraîchit la liste des livres. */
    private fun mettreAJourLivre(livre: BookEntity?, maj: (BookEntity) -> BookEntity) {
        // Writes the changed copy on IO, then refreshes the list and the active book.
        val l = livre ?: return
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { db.libraryDao().updateBook(maj(l)) }
            rafraichirLivres()
        }
    }

    /**
     * Dialog version of the book menu, with its own confirmation before marking the book finished.
     */
    @Composable
    private fun MenuLivre() {

        var confirmFinTermine by remember { mutableStateOf(false) }
        var nouveauTitre by remember { mutableStateOf("") }

        val livre = activeBook
        val titreLivre = (livre?.title ?: "").ifBlank { "sans titre" }

        Dialog(onDismissRequest = { isLivreMenu = false }) {

            Surface(shape = MaterialTheme.shapes.medium) {
                Column(modifier = Modifier.padding(16.dp)) {

                    Text(text = titreLivre, style = MaterialTheme.typography.titleMedium)

                    Spacer(modifier = Modifier.height(12.dp))

                    // ── CONTENU ──
                    Text(text = "CONTENU", style = MaterialTheme.typography.labelSmall)
                    TextButton(
                        onClick = {
                            isLivreMenu = false
                            continuerLecture()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Continuer la lecture", fontSize = 16.sp) }

                    TextButton(
                        onClick = {
                            isLivreMenu = false
                            reprendreCapture()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Reprendre la capture", fontSize = 16.sp) }

                    OutlinedTextField(
                        value = nouveauTitre,
                        onValueChange = { nouveauTitre = it },
                        label = { Text("Nouveau titre") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Enabled only with a book and a non-blank title; the title is trimmed before
                    // saving.
                    TextButton(
                        enabled = livre != null && nouveauTitre.isNotBlank(),
                        onClick = {
                            mettreAJourLivre(livre) { it.copy(title = nouveauTitre.trim()) }
                            nouveauTitre = ""
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Renommer", fontSize = 16.sp) }

                    if (livre != null && !livre.termine) {
                        TextButton(
                            onClick = { confirmFinTermine = true },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Terminer le livre", fontSize = 16.sp) }
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                    TextButton(
                        onClick = { isLivreMenu = false },
                        modifier = Modifier.align(Alignment.End)
                    ) { Text("Fermer") }
                }
            }

            // Demander confirmation avant d'archiver le livre.
            if (confirmFinTermine) {
                AlertDialog(
                    onDismissRequest = { confirmFinTermine = false },
                    title = { Text("Terminer le livre ?") },
                    text = {
                        Text("Le livre sera archivé, sans accès rapide. Vous pourrez le retrouver et le relire depuis la page d'accueil.")
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmFinTermine = false; isLivreMenu = false
                            mettreAJourLivre(livre) { it.copy(termine = true) }
                        }) { Text("Terminer") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmFinTermine = false }) { Text("Annuler") }
                    }
                )
            }
        }
    }

    // Book panel: title, completion status and action buttons, or the new-title entry form.
    @Composable
    private fun menuLivreContent(book: BookEntity?, activity: MainActivity, showSaisie: MutableState<Boolean>, titre: String, saisieTitreState: MutableState<String>) {
        // Shows the book actions, or the title entry form when showSaisie is set.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black)
                .border(2.dp, Color.White)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("LIVRE", color = Color.Green, fontSize = 26.sp, fontWeight = FontWeight.Bold)

            if (!showSaisie.value) {
                val baseBtn = Modifier.fillMaxWidth().heightIn(min = 64.dp)
                // A finished book shows its status and range instead of the capture button.
                if (book != null && book.termine) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .border(2.dp, Color.Gray, RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("✓ LIVRE TERMINÉ", color = Color.Green, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        val plage = book.premierFolio?.let { p -> " · pages $p à ${book.dernierFolio ?: "?"}" } ?: ""
                        Text("« $titre »$plage", color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center)
                        Text("Pour le compléter : MES LIVRES › ROUVRIR", color = Color(0xFFD6D6D6), fontSize = 14.sp)
                    }
                } else {
                    Button(onClick = activity::reprendreCaptureDepuisMenu, modifier = baseBtn,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Green, contentColor = Color.Black)) {
                        Text("▶ DÉMARRER NOUVEAU LIVRE", fontWeight = FontWeight.Bold)
                    }
                }

                // Bouton DOUTEUSES
                val douteuses = remember(activity.pagesList, activity.douteusesVersion) { activity.trouverDouteuses() }
                if (douteuses.isNotEmpty()) {
                    Button(onClick = activity::ouvrirDouteusesDepuisMenu, modifier = baseBtn,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800), contentColor = Color.Black)) {
                        Text("DOUTEUSES", fontWeight = FontWeight.Bold)
                    }
                }

                if (activity.pagesList.isNotEmpty()) {
                    Button(onClick = activity::clichesOuvertsDepuisMenu, modifier = baseBtn,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)) {
                        Text("VERSER MES PAGES", fontWeight = FontWeight.Bold)
                    }
                }
                // Clears the field before showing the form.
                Button(onClick = { saisieTitreState.value = ""; showSaisie.value = true }, modifier = baseBtn,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Cyan, contentColor = Color.Black)) {
                    Text("NOUVEAU LIVRE", fontWeight = FontWeight.Bold)
                }
                Button(onClick = { activity.ouvrirAppairage() }, modifier = baseBtn,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)) {
                    Text("CONFIGURATION RÉSEAU", fontWeight = FontWeight.Bold)
                }
                Button(onClick = activity::envoyerBibliotheque, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)) {
                    Text("CHANGER DE PROPRIÉTAIRE")
                }
            } else {
                Text("Titre du nouveau livre", color = Color.White, fontSize = 16.sp)
                OutlinedTextField(
                    value = saisieTitreState.value,
                    onValueChange = { saisieTitreState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.White, fontSize = 20.sp),
                    singleLine = true
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The field is handed on whole: creerLivreDepuisMenu trims it and dates an empty
                    // title. showSaisie is not reset here.
                    Button(onClick = { activity.creerLivreDepuisMenu(saisieTitreState) },
                        modifier = Modifier.weight(1f).height(56.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Cyan, contentColor = Color.Black)) {
                        Text("CONFIRMER", fontWeight = FontWeight.Bold)
                    }
                    Button(onClick = { showSaisie.value = false }, modifier = Modifier.height(56.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)) {
                        Text("✕")
                    }
                }
            }
        }
    }

    /**
     * depuisTelephone true makes a book without bounds ask for them first.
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
            // The summary line appears once at least one page has a number.
            bilanCapture()?.let { Text(it.texte, fontSize = 14.sp, textAlign = TextAlign.Center) }
        }
    }

    private fun ouvrirDouteusesDepuisMenu() {
        isLivreMenu = false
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

    /**
     * Opens all clichés, not only the doubtful ones.
     */
    private fun clichesOuvertsDepuisMenu() {
        isLivreMenu = false
        clicheSuivant = null
        clichesDouteuses = false
        clichesOuverts = true
    }

    private fun ouvrirSaisieLivre(titreSaisi: MutableState<String>, saisieLivre: MutableState<Boolean>) {
        titreSaisi.value = ""
        saisieLivre.value = true
    }

    private fun ouvrirBibliothequeDepuisMenu() {
        isLivreMenu = false
        isLibraryMode = true
    }

    private fun fermerMenuLivre() { isLivreMenu = false }

    private fun modifierTitreSaisi(titreSaisi: MutableState<String>, texte: String) {
        titreSaisi.value = texte
    }

    // Titre vide : « Livre du <date du jour> ». La capture démarre une fois le livre créé.
    private fun creerLivreDepuisMenu(titreSaisi: MutableState<String>) {
        // Example: an empty entry gives "Livre du dd/MM/yyyy" for the current day.
        val saisi = titreSaisi.value.trim()
        val titre = if (saisi.isBlank()) "Livre du " + SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(Date()) else saisi
        isLivreMenu = false
        createBook(titre) { reprendreCapture(depuisTelephone = true) }
    }

    private fun fermerSaisieLivre(saisieLivre: MutableState<Boolean>) {
        saisieLivre.value = false
    }

    private fun continuerLecture() {
        // Opens reading on the last page read, or the first page when it is unknown.
        val book = activeBook
        val cible = book?.derniereLecturePageId
        var idx = pagesList.indexOfFirst { cible != null && it.id == cible }.coerceAtLeast(0)
        // If that page is hidden, the next visible one is used.
        if (!pageVisible(idx)) idx = pageSuivanteVisible(idx, 1) ?: idx
        currentPageIdx = idx; isLivreMenu = false; isReadingMode = true
    }

    // --------- Reprendre une capture inachevée ---------
    //  - livre avec bornes (premier folio connu) → guidage de la capture.
    //  - livre sans bornes → on les demande d'abord.
    private fun reprendreCapture(depuisTelephone: Boolean = false): String {
        // A finished book is refused with a spoken hint. Otherwise capture opens with the saved
        // settings, and guidance starts when the book has a first folio.
        val livre = activeBook
        isLivreMenu = false
        // Un livre terminé : on avertit et on n'ouvre pas la capture ; il faut passer
        // par Mes livres → ROUVRIR.
        if (livre?.termine == true) {
            val phrase = "« ${livre.title} » est terminé. Pour le compléter : MES LIVRES, ROUVRIR."
            ttsManager?.speak(phrase); return phrase
        }
        // Livre sans bornes : on les demande avant la capture.
        if (depuisTelephone && livre != null && livre.premierFolio == null) {
            demandeBornes = DemandeBornes(livre.id, true)
            return "Bornes du livre"
        }
        appliquerReglagesCapture()
        isLiveCaptureMode = true
        demarrerGuidage()
        val vue = guidageVue
        // Guidance speaks the view and the pages left, or falls back to the capture summary.
        if (livre?.premierFolio != null && vue != null) {
            val reste = livre.dernierFolio?.let { manquantes(livre, pagesList, it).size }
            ttsManager?.speak("Capture guidée" + (reste?.let { ", $it page${if (it>1) "s" else ""} à saisir" } ?: "") +
                ". Ouvrez le livre ${phraseVue(vue)}.")
        } else bilanCapture()?.let { ttsManager?.speak(it.voix) }
        return "Capture de « ${livre?.title ?: ""} »"
    }

    // Numéro d'une page : le numéro confirmé, sinon le numéro détecté.
    private fun numeroPage(p: PageEntity): Int? = p.confirmedPageNum ?: p.detectedPageNum

    /**
     * Example: folios {3, 4, 6, 7} give a range of 3 to 7 with 1 missing, and a suggestion to open
     * at 8.
     */
    private fun bilanCapture(): BilanCapture? {
        val numero: (PageEntity) -> Int? = { p -> numeroPage(p) }
        val numeros = pagesList.mapNotNull(numero).toSortedSet()
        if (numeros.isEmpty()) return null
        val premiere = numeros.first()
        val derniere = numeros.last()
        val manquantes = (premiere..derniere).count { it !in numeros }
        // Ordre de prise : deux faces par capture, la droite après la gauche
        val dernierePrise = pagesList.filter { numero(it) != null }
            .maxByOrNull { it.captureId * 2 + if (it.side == "DROITE") 1 else 0 }
        val derniereLue = dernierePrise?.let(numero)
        val suffixeManquantes = if (manquantes > 0) " · $manquantes manquante(s)" else ""
        val suffixeDerniere = if (derniereLue != null && derniereLue != derniere)
            "\nDernière photo : page $derniereLue" else ""
        val texte = "Saisie de la page $premiere à la page $derniere$suffixeManquantes$suffixeDerniere"
        val voixManquantes = if (manquantes > 0)
            ", $manquantes page${if (manquantes > 1) "s" else ""} manquante${if (manquantes <= 1) "" else "s"}" else ""
        val voixDerniere = if (derniereLue != null && derniereLue != derniere)
            ". Dernière photo : page $derniereLue" else ""
        val suivante = derniere + 1
        val voix = "Capture saisie de la page $premiere à la page $derniere$voixManquantes$voixDerniere" +
            ". Ouvrez le livre à la page $suivante."
        return BilanCapture(texte, voix)
    }

    /**
     * Applies the saved zoom, exposure, batch and auto defaults, then copies the engine values
     * into the shared fields.
     */
    private fun appliquerReglagesCapture() {
        val engine = captureEngine ?: return
        Reglages.zoomRegle?.let { engine.setZoom(it) }
        Reglages.expositionReglee?.let { engine.setExposure(it) }
        engine.setBatchProcessingEnabled(Reglages.lotParDefaut)
        engine.setAutoCaptureMode(Reglages.autoParDefaut)
        sharedZoom = engine.zoomLevel
        sharedExpo = engine.currentExposure
        sharedFocusLocked = engine.isFocusLocked
    }

    /**
     * Updates the book in memory at once, then writes only this field onto a freshly read row so
     * that other columns are not overwritten.
     */
    fun memoriserPageLue() {
        val livre = activeBook ?: return
        val page = pagesList.getOrNull(currentPageIdx) ?: return
        if (livre.derniereLecturePageId == page.id) return
        activeBook = livre.copy(derniereLecturePageId = page.id)
        lifecycleScope.launch(Dispatchers.IO) {
            // Relit le livre en base pour ne mettre à jour que la dernière page lue
            val enBase = db.libraryDao().getBookById(livre.id) ?: return@launch
            db.libraryDao().updateBook(enBase.copy(derniereLecturePageId = page.id))
        }
    }

    override fun onDestroy() {
        // Stops the server and display, closes the camera and its thread, and releases TTS and
        // sounds.
        super.onDestroy()
        serveurEcran?.arreter()
        ecranSansFil?.arreter()
        captureEngine?.closeCamera()
        captureEngine?.stopBackgroundThread()
        ttsManager?.release()
        soundPool?.release()
        soundPool = null
    }

    // Désarme le déclenchement automatique armé pour la saisie des pages manquantes.
    fun desarmerDeclenchementManquantes() {
        // Disarms auto capture only when it is on.
        captureEngine?.let { if (it.isAutoCaptureEnabled) it.setAutoCaptureMode(false) }
    }

    /**
     * Defaults: text shown, not inverted, gain 1, black point 0 and nothing highlighted.
     */
    internal data class AffichageLecture(val texte: Boolean = true, val inverse: Boolean = false, val gain: Float = 1f, val pointNoir: Float = 0f, val surlignes: List<Int> = emptyList())

    /**
     * livreId ties the screen to a book so that late results for another book are ignored.
     */
    class CouvertureEcran(
        val livreId: Int,
        val etape: EtapeCouverture,
        val message: String,
        val titreLu: String? = null,
        val chemin: String? = null
    )

    /**
     * PRISE moves to TRAITEMENT when the photo is taken, then to TITRE; retaking or a failure
     * returns to PRISE.
     */
    enum class EtapeCouverture {
        PRISE,
        TRAITEMENT,
        TITRE
    }

    /**
     * Stage, code and message of a send; copy keeps the code across events.
     */
    private data class EtatEnvoi(
        val etape: EtapeEnvoi,
        val code: String = "",
        val message: String = ""
    )

    /**
     * sources lists the phones found, source is the chosen one, and pagesIci counts the pages that
     * will be replaced.
     */
    internal data class EtatReception(
        val etape: EtapeReception,
        val sources: List<Transfert.Source> = emptyList(),
        val source: Transfert.Source? = null,
        val code: String = "",
        val message: String = "",
        val pagesIci: Int = 0
    )
}
