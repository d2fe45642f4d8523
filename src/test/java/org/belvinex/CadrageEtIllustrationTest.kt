package org.belvinex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.runBlocking
import org.belvinex.camera.FileCamera
import org.belvinex.camera.FramingManager
import org.belvinex.db.AppDatabase
import org.belvinex.db.BookEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Framing and illustrations, from the live capture screen of MainActivity, on the camera and OCR stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")  // a tablet on its stand: the reader's buttons and the illustration card fit
class CadrageEtIllustrationTest {
    @get:Rule val regle = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun fermer() {
        scenario.close()
        ProcessCameraProvider.getInstance(ctx).get().shutdownAsync().get()
        FileCamera.image = null
        AppDatabase.fermer()
        Reglages::class.java.getDeclaredField("p").let { it.isAccessible = true; it.set(null, null) }
    }

    private fun attendre(ms: Long = 30_000, test: () -> Boolean) = regle.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); test() }
    private fun clic(texte: String) {
        attendre { regle.onAllNodesWithText(texte).fetchSemanticsNodes().isNotEmpty() }
        regle.onAllNodesWithText(texte).onLast().performClick()
    }
    private fun livre(id: Int) = runBlocking { AppDatabase.getDatabase(ctx).libraryDao().getBookById(id) }!!

    /**
     * JPEG of an open book (two pages of text, running titles, folios), on a dark table if [table],
     * with a dark engraving under the text of the left page if [gravure].
     */
    private fun livreOuvert(table: Boolean, gravure: Boolean): File {
        val marge = if (table) 200 else 0
        val bmp = Bitmap.createBitmap(1600 + 2 * marge, 1000 + 2 * marge, Bitmap.Config.ARGB_8888)
        val p = Paint().apply { color = Color.BLACK; textSize = 34f; isAntiAlias = true; typeface = Typeface.SERIF }
        val lignes = listOf("Il était une fois un petit", "garçon qui vivait seul dans", "une grande maison au bord de",
            "la mer. Chaque matin, il allait", "regarder les bateaux partir", "vers les îles lointaines.")
        Canvas(bmp).apply {
            drawColor(Color.rgb(40, 30, 25))
            translate(marge.toFloat(), marge.toFloat())
            drawRect(0f, 0f, 1600f, 1000f, Paint().apply { color = Color.WHITE })
            for ((x0, titre, f) in listOf(Triple(90, "LA MER", 12), Triple(890, "LE PORT", 13))) {
                drawText(titre, x0 + 220f, 110f, p)
                for ((i, l) in lignes.withIndex()) if (!gravure || x0 > 90 || i < 2) drawText(l, x0.toFloat(), 230f + i * 60, p)
                drawText("$f", x0 + 300f, 900f, p)
            }
            if (gravure) {
                drawRect(110f, 360f, 690f, 840f, Paint().apply { color = Color.rgb(60, 60, 60) })
                drawCircle(400f, 600f, 150f, Paint().apply { color = Color.rgb(150, 150, 150) })
            }
        }
        return File(ctx.cacheDir, "livre.jpg").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /** Starts MainActivity on the camera stand-in and opens the live capture of the active book by its home button. */
    private fun capturer(image: File): MainActivity {
        FileCamera.install(ctx)
        FileCamera.image = image
        Reglages.init(ctx)
        Reglages.verificationProposee = true
        scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var a: MainActivity
        scenario.onActivity { a = it }
        attendre { a.activeBook != null }
        regle.onNodeWithText("REPRENDRE LA CAPTURE").performScrollTo().performClick()
        attendre { a.isLiveCaptureMode && a.captureEngine!!.cameraActive }
        return a
    }

    @Test fun leCadrageDetecteEstEnregistrePourSonLivreSeulement() {
        // Book B already has its own framing; book A, opened last, is the active one.
        val cadreB = Gson().toJson(FramingManager.FramingConfig(masterCrop = RectF(0.2f, 0.25f, 0.8f, 0.75f)))
        val (a, b) = runBlocking {
            val dao = AppDatabase.getDatabase(ctx).libraryDao()
            dao.insertBook(BookEntity(title = "Atlas", premierFolio = 10, dernierFolio = 40)).toInt() to
                dao.insertBook(BookEntity(title = "Bestiaire", lastOpenedAt = 0, framingConfigJson = cadreB)).toInt()
        }
        val act = capturer(livreOuvert(table = true, gravure = false))
        assertEquals(a, act.activeBook!!.id)
        clic("CADRE")
        attendre { act.isFramingMode }
        // Auto detection on the photo: the book's white pages on the dark table, 0.1..0.9 x 0.11..0.89.
        clic("DÉTECTION AUTO")
        attendre { FramingManager.config.masterCrop.left < 0.2f }
        val detecte = FramingManager.config.masterCrop
        assertTrue("$detecte", detecte.left in 0.02f..0.12f && detecte.right in 0.88f..0.98f && detecte.top in 0.03f..0.14f)
        clic("OK")
        attendre { act.isLiveCaptureMode && !act.isFramingMode }
        attendre { livre(a).framingConfigJson != null }
        assertEquals(detecte, Gson().fromJson(livre(a).framingConfigJson, FramingManager.FramingConfig::class.java).masterCrop)
        assertEquals(cadreB, livre(b).framingConfigJson)
        // Choosing book B in the library brings back its own framing; A keeps the detected one.
        clic("QUITTER")
        regle.onNodeWithText("CHOISIR UN LIVRE").performScrollTo().performClick()
        clic("Bestiaire")
        attendre { act.activeBook?.id == b }
        assertEquals(RectF(0.2f, 0.25f, 0.8f, 0.75f), FramingManager.config.masterCrop)
        assertEquals(detecte, Gson().fromJson(livre(a).framingConfigJson, FramingManager.FramingConfig::class.java).masterCrop)
    }

    @Test fun lIllustrationDUnePageCaptureeEstDecoupeeEtEnregistree() {
        runBlocking { AppDatabase.getDatabase(ctx).libraryDao().insertBook(BookEntity(title = "Gravures", premierFolio = 10, dernierFolio = 40)) }
        val act = capturer(livreOuvert(table = false, gravure = true))
        Reglages.rechercheIllustrations = true
        // A real photo, processed page by page: the new pages are read at once; back to the capture
        // (RETOUR), the dialog offers the page with the engraving.
        clic("PHOTO")
        attendre(120_000) { act.isReadingMode && act.lectureDepuisCapture }
        clic("RETOUR")
        attendre { regle.onAllNodesWithText("1 illustration(s) détectée(s)").fetchSemanticsNodes().isNotEmpty() }
        clic("DÉCOUPER")
        // The crop screen shows the chosen area clear (the rest of the page dimmed), with a handle on each corner.
        attendre { regle.onAllNodesWithContentDescription("Page à découper").fetchSemanticsNodes().isNotEmpty() }
        val zone = regle.onNodeWithContentDescription("Page à découper").fetchSemanticsNode().boundsInWindow
        lateinit var ecran: Bitmap
        scenario.onActivity { ecran = Bitmap.createBitmap(it.window.decorView.width, it.window.decorView.height, Bitmap.Config.ARGB_8888)
            it.window.decorView.draw(Canvas(ecran)) }
        fun pixel(x: Float, y: Float) = ecran.getPixel((zone.left + x * zone.width).toInt(), (zone.top + y * zone.height).toInt())
        assertTrue((15..85).any { Color.red(pixel(it / 100f, 0.15f)) > 200 })
        assertEquals(Color.CYAN, pixel(0.1f, 0.1f))
        clic("VALIDER")
        val livreId = act.activeBook!!.id
        attendre { runBlocking { act.db.pageDao().getPagesByBook(livreId) }.any { it.isIllustration } }
        val page = runBlocking { act.db.pageDao().getPagesByBook(livreId) }.single { it.isIllustration }
        assertEquals("GAUCHE", page.side)
        assertTrue(page.illustrationPath!!.endsWith("_ILLUSTRATION.webp") && File(page.illustrationPath!!).length() > 0)
        assertTrue(page.bodyText.endsWith("[Illustration](${File(page.illustrationPath!!).name})"))
    }

    // The illustration search is a setting, off by default: then the same photo proposes none.
    @Test fun sansLaRechercheAucuneIllustrationNEstProposee() {
        runBlocking { AppDatabase.getDatabase(ctx).libraryDao().insertBook(BookEntity(title = "Gravures", premierFolio = 10, dernierFolio = 40)) }
        val act = capturer(livreOuvert(table = false, gravure = true))
        clic("PHOTO")
        attendre(120_000) { act.isReadingMode && act.lectureDepuisCapture }
        assertEquals(emptyList<Any>(), act.captureEngine!!.illustrationCandidatesFlow.value)
    }
}
