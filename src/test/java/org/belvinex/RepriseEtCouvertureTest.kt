package org.belvinex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Looper
import android.view.KeyEvent
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.belvinex.camera.FileCamera
import org.belvinex.db.AppDatabase
import org.belvinex.db.PageEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Retake of a page and cover photo, driven through MainActivity's cards on the camera and OCR stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h600dp") // the reader's button row needs a phone's width in landscape
class RepriseEtCouvertureTest {
    @get:Rule val regle = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun fermer() {
        if (::scenario.isInitialized) scenario.close()
        ProcessCameraProvider.getInstance(ctx).get().shutdownAsync().get()
        FileCamera.image = null
        AppDatabase.fermer()
        Lite.vues = 0
        Reglages::class.java.getDeclaredField("p").let { it.isAccessible = true; it.set(null, null) }
    }

    private fun demarrer(): MainActivity {
        FileCamera.install(ctx)
        Reglages.init(ctx)
        Reglages.verificationProposee = true
        scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var a: MainActivity
        scenario.onActivity { a = it }
        attendre { a.activeBook != null }
        return a
    }

    private fun attendre(ms: Long = 90_000, test: () -> Boolean) =
        regle.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); test() }
    private fun clic(texte: String) {
        attendre { regle.onAllNodesWithText(texte).fetchSemanticsNodes().isNotEmpty() }
        regle.onAllNodesWithText(texte).onLast().performClick()
    }
    private fun carteFermee(a: MainActivity) =
        attendre { a.isReadingMode && regle.onAllNodesWithText("RECAPTURE DE LA PAGE 12").fetchSemanticsNodes().isEmpty() }
    private fun pages(a: MainActivity) = runBlocking { a.db.pageDao().getPagesByBook(1) }
    private fun page12(a: MainActivity): PageEntity = pages(a).single { (it.confirmedPageNum ?: it.detectedPageNum) == 12 }
    private fun enregistrer(nom: String, bmp: Bitmap) =
        File(ctx.cacheDir, nom).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }

    /** JPEG of a closed book, a light cover with its title in big dark letters, lying on a green table. */
    private fun couvertureSurTable(): File {
        val bmp = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
        val p = Paint().apply { color = Color.rgb(20, 20, 40); isAntiAlias = true; typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD) }
        Canvas(bmp).apply {
            drawColor(Color.rgb(40, 120, 60))
            drawRect(480f, 150f, 1120f, 1050f, Paint().apply { color = Color.rgb(245, 235, 210) })
            p.textSize = 72f
            drawText("ORAGE", 800f - p.measureText("ORAGE") / 2, 500f, p)
            p.textSize = 36f
            drawText("roman", 800f - p.measureText("roman") / 2, 900f, p)
        }
        return enregistrer("couverture.jpg", bmp)
    }

    /** Retake from the reader: PHOTO replaces the page, ANNULER changes nothing, a poorer photo can still be saved. */
    @Test fun repriseRemplaceAnnuleEtForce() {
        val a = demarrer()
        // A real capture of the view 12-13, page by page (the remote command stands for the home button).
        FileCamera.image = livreOuvert(ctx.cacheDir, 12)
        a.navigationDistante("capturer")
        attendre { a.isLiveCaptureMode && a.captureEngine!!.cameraActive }
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE))
        attendre { pages(a).size == 2 && a.pagesList.size == 2 }
        val ancienne = page12(a)
        a.navigationDistante("livre-1")
        attendre { a.isReadingMode }
        a.navigationDistante("folio-12")

        // RECAPTURER, then PHOTO on the same view: page 12 comes from a new capture, the reader is back on it.
        clic("RECAPTURER")
        attendre { a.captureEngine!!.cameraActive }
        clic("PHOTO")
        carteFermee(a)
        val nouvelle = page12(a)
        assertNotEquals(ancienne.captureId, nouvelle.captureId)
        assertTrue(pages(a).none { it.id == ancienne.id })
        assertEquals(nouvelle.id, a.pagesList[a.currentPageIdx].id)

        // RECAPTURER, ANNULER: the card closes, the pages stay as they were.
        val avant = pages(a)
        clic("RECAPTURER")
        clic("ANNULER")
        carteFermee(a)
        assertEquals(avant, pages(a))

        // A photo of the same view with four lines only is refused as less complete; ENREGISTRER QUAND MÊME saves it.
        FileCamera.image = livreOuvert(ctx.cacheDir, 12, n = 4)
        clic("RECAPTURER")
        attendre { a.captureEngine!!.cameraActive }
        clic("PHOTO")
        clic("ENREGISTRER QUAND MÊME")
        carteFermee(a)
        val forcee = page12(a)
        assertNotEquals(nouvelle.captureId, forcee.captureId)
        assertTrue(forcee.bodyText.contains("garçon") && !forcee.bodyText.contains("bateaux"))
        assertEquals(forcee.id, a.pagesList[a.currentPageIdx].id)
    }

    /**
     * Cover from the library: PHOTO cuts the book out of the table and reads its title; ANNULER keeps the
     * book's title (the cover stays), a second photo with ADOPTER CE TITRE renames the book and replaces the cover.
     */
    @Test fun couvertureTitreGardePuisAdopte() {
        val a = demarrer()
        fun livre() = runBlocking { a.db.libraryDao().getBookById(1) }!!
        val titre = livre().title
        FileCamera.image = couvertureSurTable()
        regle.onNodeWithText("CHOISIR UN LIVRE").performScrollTo().performClick()
        fun photo() {
            clic("COUVERTURE")
            attendre { a.captureEngine!!.cameraActive }
            Thread.sleep(600) // PHOTO is ignored within 600 ms of the previous one
            clic("PHOTO")
            attendre { regle.onAllNodesWithText("« Orage »").fetchSemanticsNodes().isNotEmpty() }
        }
        photo()
        clic("ANNULER")
        attendre { a.couvertureEcran == null }
        val premiere = livre().couverturePath!!
        assertEquals(titre, livre().title)
        assertTrue(File(premiere).isFile)

        photo()
        clic("ADOPTER CE TITRE")
        attendre { livre().title == "Orage" }
        assertTrue(File(livre().couverturePath!!).isFile)
        assertFalse(File(premiere).exists())
    }
}
