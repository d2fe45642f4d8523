package org.belvinex

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.KeyEvent
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.belvinex.camera.FileCamera
import org.belvinex.db.AppDatabase
import org.belvinex.db.CaptureEntity
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager
import org.belvinex.ocr.PagesDouteuses
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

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

    private fun pedale(a: MainActivity) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE))
    }

    private fun enCapture(a: MainActivity) {
        clic("CAPTURE LIBRE")
        assertTrue("camera", attendre { a.isLiveCaptureMode && a.captureEngine!!.cameraActive })
    }

    // J7 reading and J22: the volume key (pedal) turns the page, LIRE reads it aloud with its word highlighted.
    @Test fun lectureTourneLaPageLitAvecLeMotSurligneEtGardeLesReglages() {
        val a = demarrer { db -> for (n in 1..3) db.pageDao().insertPage(page(100 + n, n)) }
        clic("CONTINUER LA LECTURE")
        assertTrue(attendre { a.isReadingMode && a.pagesList.size == 3 })
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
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
        assertTrue(attendre { runBlocking { a.db.libraryDao().getBookById(1) }!!.let { it.derniereLecturePageId == a.pagesList[1].id && it.sharpnessLevel == 1f } })
    }

    // J12 direct reading: the photo's text is read aloud at once.
    @Test fun lectureDirecteDitLeTexteDeLaPhoto() {
        val a = demarrer()
        clic("LOUPE AUDIO")
        assertTrue(attendre { a.isDirectReadingMode && a.captureEngine!!.cameraActive })
        clic("LIRE")
        assertTrue(attendre(60_000) { dit("garçon qui") })
    }

    // J5 capture by batch: pedal, end of capture, pages with folios, report of the missing pages, then their guided capture.
    @Test fun captureParLotBilanEtSaisieDesPagesManquantes() {
        val a = demarrer()
        enCapture(a)
        a.commandeDistante("lot")
        pedale(a)
        assertTrue(attendre { a.captureEngine!!.capturesEnAttente == 1 })
        runBlocking { a.db.libraryDao().majBornes(1, 10, 13); a.rafraichirLivres() }
        clic("TERMINER")
        assertTrue(attendre(90_000) { dit("Il manque 2 pages") })
        assertTrue(a.pagesList.mapNotNull { a.folioDe(it) }.containsAll(listOf(12, 13)))
        assertTrue(dit("Capture traitée : 2 pages. Pages 10 à 13."))
        clic("SAISIR LES 2 PAGES MANQUANTES")
        assertEquals("PAGES 10 ET 11", a.guidageTexte)
        assertTrue(dit("Saisie des pages manquantes. Ouvrez le livre aux pages 10 et 11."))
    }

    // J6: with 50 views in the library the pedal takes no photo and the Lite notice is spoken.
    @Test fun aCinquanteVuesLaPedaleNePrendPlusDePhoto() {
        val a = demarrer { db -> for (n in 1..Lite.MAX_VUES) db.pageDao().insertPage(page(n, n)) }
        enCapture(a)
        assertTrue(attendre { Lite.vues == Lite.MAX_VUES })
        pedale(a)
        assertTrue(attendre { dit(Lite.MESSAGE_VUES) })
        assertEquals(0, runBlocking { a.db.captureDao().getCapturesByBook(1) }.size)
    }

    // J10 clichés: a page renumbered, the other declared blank, the photo deleted with its pages, a doubtful page validated.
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

    // J13 magnifier: the colours inverted or not, kept in the settings.
    @Test fun loupeInverseLesCouleurs() {
        val a = demarrer()
        clic("LOUPE")
        assertTrue(attendre { a.isMagnifierMode && a.captureEngine!!.cameraActive })
        val inverse = a.loupeInverse
        clic("◐")
        assertEquals(!inverse, Reglages.loupeInverse)
    }
}
