package org.belvinex

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.KeyEvent
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.belvinex.camera.FileCamera
import org.belvinex.db.AppDatabase
import org.belvinex.db.CaptureEntity
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager
import org.belvinex.ui.Cliche
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/** The capture, reading and direct reading screens as MainActivity opens them, on the camera and OCR stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureEtLectureTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var controleur: ActivityController<MainActivity>? = null
    private lateinit var moteur: TextToSpeech
    private lateinit var voix: ShadowTextToSpeech

    @After fun fermer() {
        controleur?.pause()?.stop()?.destroy()
        ProcessCameraProvider.getInstance(ctx).get().shutdownAsync().get()
        FileCamera.image = null
        AppDatabase.fermer()
        Lite.vues = 0
        Reglages::class.java.getDeclaredField("p").let { it.isAccessible = true; it.set(null, null) }
    }

    private fun attendre(ms: Long = 30_000, condition: () -> Boolean): Boolean {
        val fin = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5)
        }
        return condition()
    }

    /** JPEG of an open book: two pages of justified text, each with a running title and its folio (as in BatchProcessorTest). */
    private fun livreOuvert(folio: Int): File {
        val bmp = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888)
        val p = Paint().apply { color = Color.BLACK; textSize = 34f; isAntiAlias = true; typeface = Typeface.SERIF }
        val lignes = listOf("Il était une fois un petit", "garçon qui vivait seul dans", "une grande maison au bord de",
            "la mer. Chaque matin, il allait", "regarder les bateaux partir", "vers les îles lointaines.")
        Canvas(bmp).apply {
            drawColor(Color.WHITE)
            for ((x0, titre, f) in listOf(Triple(90, "LA MER", folio), Triple(890, "LE PORT", folio + 1))) {
                drawText(titre, x0 + 220f, 110f, p)
                lignes.forEachIndexed { i, l ->
                    val mots = l.split(' ')
                    val blanc = if (i == lignes.size - 1) p.measureText(" ") else (620f - mots.sumOf { p.measureText(it).toDouble() }.toFloat()) / (mots.size - 1)
                    var x = x0.toFloat()
                    for (m in mots) { drawText(m, x, 230f + i * 60, p); x += p.measureText(m) + blanc }
                }
                drawText("$f", x0 + 310f - p.measureText("$f") / 2, 900f, p)
            }
        }
        return File(ctx.cacheDir, "livre.jpg").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /** Starts the app on the camera stand-in, its voice ready; the first book is open. */
    private fun demarrer(avant: suspend (AppDatabase) -> Unit = {}): MainActivity {
        FileCamera.install(ctx)
        FileCamera.image = livreOuvert(12)
        runBlocking { avant(AppDatabase.getDatabase(ctx)) }
        val c = Robolectric.buildActivity(MainActivity::class.java).setup().also { controleur = it }
        val a = c.get()
        assertTrue(attendre { a.activeBook != null })
        moteur = TtsManager::class.java.getDeclaredField("tts").let { it.isAccessible = true; it.get(a.ttsManager) } as TextToSpeech
        voix = shadowOf(moteur)
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        voix.onInitListener.onInit(TextToSpeech.SUCCESS)
        return a
    }

    private fun dit(morceau: String) = voix.spokenTextList.any { it.contains(morceau) }

    private fun pedale(a: MainActivity) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE))
    }

    private fun enCapture(a: MainActivity) {
        a.navigationDistante("capturer")
        assertTrue("camera", attendre { a.isLiveCaptureMode && a.captureEngine!!.cameraActive })
    }

    /*
     * One run of the app goes through the jobs in turn: under Robolectric, a second MainActivity
     * started in the same test class no longer recomposes (the screens, and so the camera, never open).
     */
    @Test fun lectureLectureDirecteCaptureParLotBilanLimiteLiteEtCliches() {
        val a = demarrer { db ->
            for (n in 1..3) db.pageDao().insertPage(PageEntity(captureId = 100 + n, bookId = 1, detectedPageNum = n, confirmedPageNum = null,
                side = "GAUCHE", headerText = "", bodyText = "Texte de la page $n.", footerText = "", confidence = 1f))
        }
        // J7 reading: the volume key (pedal) turns the page, the page is read aloud with its word highlighted.
        a.navigationDistante("livre-1")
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
        assertEquals("Lecture", a.navigationDistante("lire-page"))
        assertTrue(attendre { a.rangMotParle() == 0 })
        assertTrue(dit("Texte de la page 2"))
        // The page read and the reader's display settings are kept for the book.
        assertTrue(attendre { runBlocking { a.db.libraryDao().getBookById(1) }!!.let { it.derniereLecturePageId == a.pagesList[1].id && it.sharpnessLevel == 1f } })
        moteur.setOnUtteranceProgressListener(ecoute)

        // J12 direct reading: the photo's text is read aloud at once.
        a.navigationDistante("loupeocr")
        assertTrue(attendre { a.isDirectReadingMode && a.captureEngine!!.cameraActive })
        a.performDirectReading()
        assertTrue(attendre(60_000) { dit("garçon qui") })

        // J5 capture by batch: pedal, end of capture, pages with folios, report of the missing pages.
        a.navigationDistante("accueil")
        enCapture(a)
        a.commandeDistante("lot")
        pedale(a)
        assertTrue(attendre { a.captureEngine!!.capturesEnAttente == 1 })
        runBlocking { a.db.libraryDao().majBornes(1, 10, 13); a.rafraichirLivres() }
        a.commandeDistante("fin")
        assertTrue(attendre(90_000) { dit("Il manque 2 pages") })
        assertTrue(a.pagesList.mapNotNull { a.folioDe(it) }.containsAll(listOf(12, 13)))
        assertTrue(dit("Capture traitée : 2 pages. Pages 10 à 13."))
        // Green button of the report: capture of the missing pages, guided to the view 10-11.
        a.saisirManquantes()
        assertEquals("PAGES 10 ET 11", a.guidageTexte)
        assertTrue(dit("Saisie des pages manquantes. Ouvrez le livre aux pages 10 et 11."))

        // J6: at 50 views the pedal takes no photo and the Lite notice is spoken.
        val prises = runBlocking { a.db.captureDao().getCapturesByBook(1) }.size
        Lite.vues = Lite.MAX_VUES
        Thread.sleep(700)
        pedale(a)
        assertTrue(attendre { dit(Lite.MESSAGE_VUES) })
        assertEquals(prises, runBlocking { a.db.captureDao().getCapturesByBook(1) }.size)

        // J10 clichés: a page renumbered (the list shows it at once), then the photo deleted with its pages.
        a.navigationDistante("accueil")
        a.clichesOuverts = true
        val p12 = a.pagesList.first { a.folioDe(it) == 12 }
        a.changerNumeroPage(p12, 14)
        assertTrue(attendre { a.pagesList.any { it.id == p12.id && it.confirmedPageNum == 14 } })
        val cliche = runBlocking { a.db.captureDao().getCapturesByBook(1) }.first { it.id == p12.captureId }
        a.supprimerCliche(Cliche(cliche, a.pagesList.filter { it.captureId == cliche.id }))
        assertTrue(attendre { a.pagesList.none { it.captureId == cliche.id } && dit("Cliché supprimé avec 2 pages.") })

        // J13 magnifier: the colours inverted or not, kept in the settings.
        a.fermerCliches()
        a.navigationDistante("loupe")
        assertTrue(attendre { a.isMagnifierMode && a.captureEngine!!.cameraActive })
        val inverse = a.loupeInverse
        a.commandeDistante("inverse")
        assertEquals(!inverse, Reglages.loupeInverse)
    }
}
