package org.belvinex

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.KeyEvent
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.belvinex.camera.CaptureEngine
import org.belvinex.camera.FileCamera
import org.belvinex.camera.MemeVue
import org.belvinex.db.AppDatabase
import org.belvinex.db.CaptureEntity
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager
import org.belvinex.ocr.PagesDouteuses
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

/** The capture, reading, clichés, direct reading and magnifier screens as MainActivity opens them, on the camera and OCR stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureEtLectureTest {
    @get:Rule val regle = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var moteur: TextToSpeech
    private lateinit var voix: ShadowTextToSpeech

    @After fun fermer() {
        scenario.close()
        ProcessCameraProvider.getInstance(ctx).get().shutdownAsync().get()
        FileCamera.image = null
        AppDatabase.fermer()
        Lite.vues = 0
        Reglages::class.java.getDeclaredField("p").let { it.isAccessible = true; it.set(null, null) }
    }

    private fun attendre(ms: Long = 30_000, condition: () -> Boolean): Boolean {
        val fin = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < fin) {
            // The compose rule's clock drives recomposition: it moves with the looper's.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); regle.mainClock.advanceTimeBy(50); Thread.sleep(5)
        }
        return condition()
    }

    private fun clic(texte: String) {
        assertTrue(texte, attendre { regle.onAllNodesWithText(texte).fetchSemanticsNodes().isNotEmpty() })
        regle.onAllNodesWithText(texte).onLast().let { n -> runCatching { n.performScrollTo() }; n.performClick() }
    }

    /** Starts the app on the camera stand-in, its voice ready; the home screen shows the first book. */
    private fun demarrer(avant: suspend (AppDatabase) -> Unit = {}): MainActivity {
        FileCamera.install(ctx)
        FileCamera.image = livreOuvert(ctx.cacheDir, 12)
        runBlocking { avant(AppDatabase.getDatabase(ctx)) }
        Reglages.init(ctx)
        Reglages.verificationProposee = true
        scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var a: MainActivity
        scenario.onActivity { a = it }
        assertTrue(attendre { a.activeBook != null })
        moteur = TtsManager::class.java.getDeclaredField("tts").let { it.isAccessible = true; it.get(a.ttsManager) } as TextToSpeech
        voix = shadowOf(moteur)
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        voix.onInitListener.onInit(TextToSpeech.SUCCESS)
        return a
    }

    private fun page(capture: Int, folio: Int, cote: String = "GAUCHE") = PageEntity(captureId = capture, bookId = 1, detectedPageNum = folio,
        confirmedPageNum = null, side = cote, headerText = "", bodyText = "Texte de la page $folio.", footerText = "", confidence = 1f)

    private fun dit(morceau: String) = voix.spokenTextList.any { it.contains(morceau) }

    /** The camera's analysis has seen a view other than the last photo's: the pedal is then not refused as the same page. */
    private fun nouvelleVue(a: MainActivity): Boolean {
        fun empreinte(nom: String) = CaptureEngine::class.java.getDeclaredField(nom).apply { isAccessible = true }.get(a.captureEngine) as FloatArray?
        val vue = empreinte("derniereEmpreinte") ?: return false
        return empreinte("empreintePhoto")?.let { MemeVue.similarite(vue, it) < MemeVue.SEUIL } ?: true
    }

    private fun pedale(a: MainActivity) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE))
    }

    /** A key pressed as MainActivity gets it. */
    private fun touche(a: MainActivity, code: Int) = a.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    private fun enCapture(a: MainActivity) {
        clic("CAPTURE LIBRE")
        assertTrue("camera", attendre { a.isLiveCaptureMode && a.captureEngine!!.cameraActive })
    }

    // Reading, and keys: the volume key (pedal) and swipes turn the page, LIRE reads it aloud with its word highlighted,
    // a pinch zooms the text and the book keeps that zoom; the colour keys.
    @Test fun lectureTourneLaPageLitAvecLeMotSurligneEtGardeLesReglages() {
        val a = demarrer { db -> for (n in 1..3) db.pageDao().insertPage(page(100 + n, n)) }
        clic("CONTINUER LA LECTURE")
        assertTrue(attendre { a.isReadingMode && a.pagesList.size == 3 })
        touche(a, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals(1, a.currentPageIdx)
        // The engine tells where the first word starts: that word is the one highlighted.
        val ecoute = voix.utteranceProgressListener
        moteur.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) = ecoute.onStart(id)
            override fun onDone(id: String) = ecoute.onRangeStart(id, 0, 5, 0)
            @Deprecated("") override fun onError(id: String) = ecoute.onError(id)
        })
        clic("LIRE")
        assertTrue(attendre { a.rangMotParle() == 0 })
        assertTrue(dit("Texte de la page 2"))
        // The page read and the reader's display settings are kept for the book.
        fun livre() = runBlocking { a.db.libraryDao().getBookById(1) }!!
        assertTrue(attendre { livre().let { it.derniereLecturePageId == a.pagesList[1].id && it.sharpnessLevel == 1f } })
        // A swipe to the left goes to the next page, to the right back; a two-finger pinch zooms the text.
        fun texte() = regle.onAllNodesWithText("Texte de la page", substring = true).onFirst()
        texte().performTouchInput { swipeLeft() }
        assertTrue(attendre { a.currentPageIdx == 2 })
        texte().performTouchInput { swipeRight() }
        assertTrue(attendre { a.currentPageIdx == 1 })
        texte().performTouchInput { pinch(center - Offset(0f, 10f), center - Offset(0f, 200f), center + Offset(0f, 10f), center + Offset(0f, 200f)) }
        assertTrue(attendre { livre().textZoomLevel == 3f })
        clic("RETOUR")
        clic("CONTINUER LA LECTURE")
        assertTrue(attendre { a.isReadingMode })
        attendre(1500) { false }
        assertEquals(3f, livre().textZoomLevel)
        // Blue shows the image, yellow the text, green reads the page, red leaves the reader.
        touche(a, KeyEvent.KEYCODE_PROG_BLUE)
        assertTrue(attendre { regle.onAllNodesWithText("TEXTE").fetchSemanticsNodes().isNotEmpty() })
        touche(a, KeyEvent.KEYCODE_PROG_YELLOW)
        assertTrue(attendre { regle.onAllNodesWithText("IMAGE").fetchSemanticsNodes().isNotEmpty() })
        val dits = voix.spokenTextList.size
        touche(a, KeyEvent.KEYCODE_PROG_GREEN)
        assertTrue(attendre { voix.spokenTextList.drop(dits).any { it.contains("Texte de la page 2") } })
        touche(a, KeyEvent.KEYCODE_PROG_RED)
        assertFalse(a.isReadingMode)
    }

    // Direct reading: the photo's text is read aloud at once.
    @Test fun lectureDirecteDitLeTexteDeLaPhoto() {
        val a = demarrer()
        clic("LOUPE AUDIO")
        assertTrue(attendre { a.isDirectReadingMode && a.captureEngine!!.cameraActive })
        clic("LIRE")
        assertTrue(attendre(60_000) { dit("garçon qui") })
    }

    // Capture: a page-by-page photo read at once in reading order, the green key back to the capture; then by batch:
    // pedal, the red button ends the capture, pages with folios, report of the missing pages, then their guided capture.
    @Test fun captureParPageParLotBilanEtSaisieDesPagesManquantes() {
        val a = demarrer()
        FileCamera.image = livreOuvert(ctx.cacheDir, 10, n = 3)
        enCapture(a)
        pedale(a)
        assertTrue(attendre(90_000) { dit("Pages 10 et 11. Touche verte : retour à la capture.") })
        assertTrue(a.isReadingMode)
        assertEquals(10, a.folioDe(a.pagesList[a.currentPageIdx]))
        touche(a, KeyEvent.KEYCODE_PROG_GREEN)
        assertTrue(attendre { a.isLiveCaptureMode && !a.isReadingMode && a.captureEngine!!.cameraActive })
        FileCamera.image = livreOuvert(ctx.cacheDir, 12)
        a.commandeDistante("lot")
        assertTrue(attendre { nouvelleVue(a) })
        pedale(a)
        assertTrue(attendre { a.captureEngine!!.capturesEnAttente == 1 })
        runBlocking { a.db.libraryDao().majBornes(1, 8, 13); a.rafraichirLivres() }
        assertTrue(attendre { regle.onAllNodesWithText("TERMINER").fetchSemanticsNodes().isNotEmpty() })
        val bouton = regle.onNodeWithText("TERMINER").fetchSemanticsNode().boundsInWindow
        val ecran = a.window.decorView.let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } }
        assertEquals(Telecommande.ROUGE.toArgb(), ecran.getPixel(bouton.center.x.toInt(), (bouton.top + bouton.height / 8).toInt()))
        clic("TERMINER")
        assertTrue(attendre(90_000) { dit("Il manque 2 pages") })
        assertTrue(a.pagesList.mapNotNull { a.folioDe(it) }.containsAll(listOf(10, 11, 12, 13)))
        assertTrue(dit("Capture traitée : 2 pages. Pages 8 à 13."))
        clic("SAISIR LES 2 PAGES MANQUANTES")
        assertEquals("PAGES 8 ET 9", a.guidageTexte)
        assertTrue(dit("Saisie des pages manquantes. Ouvrez le livre aux pages 8 et 9."))
    }

    // Automatic photo: it comes once the view has stayed still for the set delay, later for a longer delay.
    @Test fun photoAutomatiqueApresLeDelaiDImmobilite() {
        val a = demarrer()
        Reglages.delaiStabilisationMs = 3000
        enCapture(a)
        a.commandeDistante("lot")
        var debut = System.currentTimeMillis()
        a.commandeDistante("auto")
        assertTrue(attendre { a.captureEngine!!.capturesEnAttente == 1 })
        val long = System.currentTimeMillis() - debut
        assertTrue("$long ms", long >= 3000)
        Reglages.delaiStabilisationMs = 500
        debut = System.currentTimeMillis()
        FileCamera.image = livreOuvert(ctx.cacheDir, 12, n = 3)
        assertTrue(attendre { a.captureEngine!!.capturesEnAttente == 2 })
        assertTrue(System.currentTimeMillis() - debut < long)
    }

    // Processing sound and notes: the chosen loop plays while a batch is processed and stops after, one note a page
    // and a chord at the end; on Silence with the notes off, nothing plays.
    @Test fun sonEtNotesPendantLeTraitementDUnLot() {
        val a = demarrer { db -> db.libraryDao().majBornes(1, 12, 15) }
        Reglages.lotParDefaut = true
        Reglages.sonTraitement = Reglages.SonTraitement.SCANNER
        val scanner = DataSource.toDataSource(ctx, Uri.parse("android.resource://${ctx.packageName}/${R.raw.scanner}"))
        ShadowMediaPlayer.addMediaInfo(scanner, ShadowMediaPlayer.MediaInfo(10_000, 0))
        val lecteurs = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        ShadowMediaPlayer.setCreateListener { lecteur, ombre -> lecteurs += lecteur to ombre }
        fun lot(vues: List<File>) {
            enCapture(a)
            for ((i, vue) in vues.withIndex()) {
                FileCamera.image = vue
                Thread.sleep(600) // the pedal is ignored within 600 ms of the previous one
                assertTrue(attendre { nouvelleVue(a) })
                pedale(a)
                assertTrue(attendre { a.captureEngine!!.capturesEnAttente == i + 1 })
            }
            clic("TERMINER")
        }
        lot(listOf(livreOuvert(ctx.cacheDir, 12), livreOuvert(ctx.cacheDir, 14, n = 3)))
        assertTrue(attendre { lecteurs.singleOrNull()?.let { (l, o) -> o.state == ShadowMediaPlayer.State.STARTED && l.isLooping } == true })
        assertEquals(scanner, lecteurs.single().second.dataSource)
        assertTrue(attendre(90_000) { dit("Capture traitée : 4 pages.") })
        assertTrue(attendre { lecteurs.single().second.state == ShadowMediaPlayer.State.END })
        fun tons(type: Int) = ShadowToneGenerator.getPlayedTones().count { it.type() == type }
        assertTrue(attendre { tons(ToneGenerator.TONE_DTMF_A) == 1 })
        assertEquals(4, tons(ToneGenerator.TONE_PROP_BEEP))

        Reglages.sonTraitement = Reglages.SonTraitement.SILENCE
        Reglages.notesProgression = false
        lot(listOf(livreOuvert(ctx.cacheDir, 16, n = 0)))
        assertTrue(attendre(90_000) { voix.spokenTextList.count { it.startsWith("Capture traitée") } == 2 })
        attendre(1500) { false }
        assertEquals(1, lecteurs.size)
        assertEquals(1, tons(ToneGenerator.TONE_DTMF_A))
        assertEquals(4, tons(ToneGenerator.TONE_PROP_BEEP))
    }

    // Lite limit: with 50 views in the library, from the start, neither a retake nor the pedal takes a photo, and the Lite notice is spoken.
    @Test fun aCinquanteVuesLaPedaleNePrendPlusDePhoto() {
        val a = demarrer { db -> for (n in 1..Lite.MAX_VUES) db.pageDao().insertPage(page(n, n)) }
        // Right after the start, before any capture screen opens, a retake is refused.
        a.navigationDistante("livre-1")
        assertTrue(attendre { a.isReadingMode })
        clic("RECAPTURER")
        assertTrue(attendre { a.captureEngine!!.cameraActive })
        Thread.sleep(600) // PHOTO is ignored within 600 ms of the pedal
        clic("PHOTO")
        assertTrue(attendre { dit(Lite.MESSAGE_VUES) })
        assertEquals(0, runBlocking { a.db.captureDao().getCapturesByBook(1) }.size)
        clic("OK")
        a.navigationDistante("accueil")
        enCapture(a)
        Thread.sleep(600) // and the pedal within 600 ms of PHOTO
        pedale(a)
        assertTrue(attendre { voix.spokenTextList.count { it == Lite.MESSAGE_VUES } == 2 })
        assertEquals(0, runBlocking { a.db.captureDao().getCapturesByBook(1) }.size)
    }

    // Clichés: a page renumbered, the other declared blank, the photo deleted with its pages, a doubtful page validated.
    @Test fun clichesNumeroPageBlancheEtSuppression() {
        val a = demarrer { db ->
            val photo = livreOuvert(ctx.filesDir, 12)
            db.captureDao().insertCapture(CaptureEntity(7, 1, photo.path, 1, "TRAITE"))
            db.pageDao().insertPage(page(7, 12)); db.pageDao().insertPage(page(7, 13, "DROITE"))
            db.captureDao().insertCapture(CaptureEntity(8, 1, photo.path, 2, "TRAITE"))
            db.pageDao().insertPage(page(8, 0).copy(detectedPageNum = null))
        }
        clic("CLICHÉS DU LIVRE")
        clic("p. 12-13")
        clic("Droite : 13")
        regle.onNode(hasSetTextAction()).performTextReplacement("15")
        clic("VALIDER")
        assertTrue(attendre { a.pagesList.any { it.confirmedPageNum == 15 } })
        clic("Gauche : 12")
        clic("PAGE BLANCHE")
        clic("CONFIRMER : page blanche")
        assertTrue(attendre { a.pagesList.any { a.folioDe(it) == 12 && PagesDouteuses.blancheDeclaree(it) } })
        // The clichés reload after the pages; a reloaded cliché drops a pending deletion, so the screen must show them first.
        assertTrue(attendre { regle.onAllNodesWithText("Gauche : blanche").fetchSemanticsNodes().isNotEmpty() })
        clic("SUPPRIMER")
        clic("CONFIRMER LA SUPPRESSION")
        assertTrue(attendre { a.pagesList.none { it.captureId == 7 } && dit("Cliché supprimé avec 2 pages.") })
        // Home closes the clichés screen; there, the page without a number is a doubtful page to validate.
        a.navigationDistante("accueil")
        clic("PAGES DOUTEUSES (1)")
        clic("sans numéro")
        clic("PAGE CORRECTE")
        assertTrue(attendre { dit("Page correcte.") && a.trouverDouteuses().isEmpty() })
    }

    // Magnifier: the colours inverted or not, kept in the settings.
    @Test fun loupeInverseLesCouleurs() {
        val a = demarrer()
        clic("LOUPE")
        assertTrue(attendre { a.isMagnifierMode && a.captureEngine!!.cameraActive })
        val inverse = a.loupeInverse
        clic("◐")
        assertEquals(!inverse, Reglages.loupeInverse)
    }
}
