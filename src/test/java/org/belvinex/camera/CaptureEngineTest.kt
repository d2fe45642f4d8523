/*
 * Drives CaptureEngine through the steps MainActivity uses, on CameraX with FileCamera serving
 * JPEG files as camera frames. Two helpers draw synthetic pictures: a view of random bars that
 * changes with its seed, and an open book whose two pages carry text, titles and folios. Each test
 * opens the engine with ouvrir, sets callbacks, triggers a photo by pedal press or automatic mode,
 * then polls with waitFor while pumping the main looper until a callback, a counter or the
 * database shows the result. tearDown closes the engine, shuts down the camera provider, and
 * resets FileCamera, the database and Lite.vues so no test leaks state into the next.
 */
package org.belvinex.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Typeface
import android.media.ImageReader
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.belvinex.Lite
import org.belvinex.Reglages
import org.belvinex.db.AppDatabase
import org.belvinex.db.CaptureEntity
import org.belvinex.db.PageEntity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The capture engine as MainActivity drives it, on the real CameraX over the FileCamera stand-in (stubs/). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureEngineTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * A getter, so the database is fetched again on each use instead of being held by the test
     * instance across fermer.
     */
    private val db get() = AppDatabase.getDatabase(context)
    /**
     * Nullable so tearDown can close whatever ouvrir created, and do nothing for a test that never
     * opened the engine.
     */
    private var engine: CaptureEngine? = null

    @After fun tearDown() {
        engine?.closeCamera(); engine?.stopBackgroundThread()
        // ProcessCameraProvider is process-wide; waiting on shutdownAsync makes the next test's
        // openCamera start with no camera bound.
        ProcessCameraProvider.getInstance(context).get().shutdownAsync().get()
        FileCamera.image = null
        AppDatabase.fermer()
        // Lite.vues is global and the fifty-view test raises it, so it is zeroed after every test.
        Lite.vues = 0
    }

    /**
     * Checks done every 20 ms until ms have passed, idling the main looper each round so callbacks
     * posted there run. The final done() gives the answer even after a timeout. With { false } it
     * serves as a plain wait that still runs main-thread work.
     */
    private fun waitFor(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return done()
    }

    /** A 320x240 JPEG "book view": white paper with dark word-like bars placed from [seed]. */
    private fun vue(seed: Int): File {
        // Bars start at x below 300 and y below 230, are 8 to 37 px wide (nextInt(30) gives 0..29)
        // and 6 px tall, so they stay inside the 320x240 frame.
        val bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        // A fixed seed gives the same picture for the same seed; this is what lets the same-view
        // test tell vue(1) from vue(2).
        val r = Random(seed)
        Canvas(bmp).apply {
            drawColor(Color.WHITE)
            val encre = Paint().apply { color = Color.BLACK }
            for (i in 0 until 60) { val x = r.nextInt(300).toFloat(); val y = r.nextInt(230).toFloat(); drawRect(x, y, x + 8 + r.nextInt(30), y + 6, encre) }
            // The red square covers 20..60 on both axes; the cover test samples pixel (40,40)
            // inside it.
            drawRect(20f, 20f, 60f, 60f, Paint().apply { color = Color.RED })
        }
        return File.createTempFile("vue", ".jpg").apply { deleteOnExit(); outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /** A 1600x1000 JPEG of an open book: two pages of text, each with a running title and a folio. */
    private fun livreOuvert(): File {
        val bmp = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888)
        val p = Paint().apply { color = Color.BLACK; textSize = 34f; isAntiAlias = true; typeface = Typeface.SERIF }
        Canvas(bmp).apply {
            drawColor(Color.WHITE)
            // The pages start at x 90 and x 890, so each sits in its own half of the 1600-px
            // image.
            for ((x, titre, folio) in listOf(Triple(90f, "LA MER", "12"), Triple(890f, "LE PORT", "13"))) {
                // The title at y 110 and the folio at y 900 lie above and below the five text
                // lines, which run from y 230 to y 470 in 60-px steps.
                drawText(titre, x + 220f, 110f, p)
                listOf("Il était une fois un petit", "garçon qui vivait seul dans", "une grande maison au bord de",
                    "la mer. Chaque matin, il allait", "regarder les bateaux partir.")
                    .forEachIndexed { i, l -> drawText(l, x, 230f + i * 60, p) }
                drawText(folio, x + 290f, 900f, p)
            }
        }
        return File.createTempFile("livre", ".jpg").apply { deleteOnExit(); outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /** Opens the engine as the camera screen does (surface provider, background thread, openCamera). */
    private fun ouvrir(): CaptureEngine {
        FileCamera.install(context)
        Reglages.init(context)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val e = CaptureEngine(activity).also { engine = it }
        // The preview needs a surface. An ImageReader of the requested size receives the frames
        // and is closed when CameraX releases that surface.
        e.setPreviewSurfaceProvider { req ->
            val reader = ImageReader.newInstance(req.resolution.width, req.resolution.height, ImageFormat.YUV_420_888, 2)
            req.provideSurface(reader.surface, Executors.newSingleThreadExecutor()) { reader.close() }
        }
        // startBackgroundThread comes before openCamera; tearDown undoes them in reverse order,
        // closeCamera then stopBackgroundThread.
        e.startBackgroundThread()
        e.openCamera()
        // Opening is asynchronous, so cameraActive is polled for up to ten seconds.
        assertTrue("openCamera", waitFor(10_000) { e.cameraActive })
        // captures() reads book 7, so every photo in these tests is filed under this id.
        e.bookId = 7
        return e
    }

    /**
     * Blocks on the suspend DAO call so tests can poll it inside waitFor.
     */
    private fun captures() = runBlocking { db.captureDao().getCapturesByBook(7) }

    @Test fun pedalePhotoStoresCaptureRowAndFileForTheBook() {
        val image = vue(1).also { FileCamera.image = it }
        val e = ouvrir()
        // With batch processing on, a photo is stored with status ATTENTE and counted in
        // capturesEnAttente instead of being read at once.
        e.setBatchProcessingEnabled(true)
        var prises = 0
        e.onPrise = { prises++ }
        e.onPedalPressed()
        // The row and the counter are required together in one condition.
        assertTrue(waitFor(5000) { captures().isNotEmpty() && e.capturesEnAttente == 1 })
        val c = captures().single()
        assertEquals("ATTENTE", c.status)
        // The stored file is byte-identical to the camera's JPEG, so the photo is saved as
        // received.
        assertArrayEquals(image.readBytes(), File(c.filePath).readBytes())
        assertEquals(1, prises)
    }

    @Test fun pagePhotoIsReadIntoPagesAtOnce() {
        // Batch processing is left off here, so the photo is read into pages right away.
        FileCamera.image = livreOuvert()
        val e = ouvrir()
        val nouvelles = mutableListOf<PageEntity>(); var lues: List<PageEntity>? = null
        e.onNewPage = { nouvelles += it }
        e.onPagesTraitees = { lues = it }
        e.onPedalPressed()
        // Reading the pages can take long, so the wait allows up to a minute.
        assertTrue(waitFor(60_000) { lues != null })
        assertEquals(setOf("GAUCHE", "DROITE"), lues!!.map { it.side }.toSet())
        // onNewPage delivers each page as it is made, and onPagesTraitees hands back the same
        // pages in the same order.
        assertEquals(lues, nouvelles)
        assertEquals("TRAITE", captures().single().status)
        // Retake of that view: the new photo's pages stand in for the old ones
        e.reprise = CaptureEngine.Reprise(lues!!, lues!![0])
        var reprise: org.belvinex.ocr.BatchProcessor.ResultatReprise? = null
        e.onReprise = { reprise = it }
        e.onPedalPressed()
        assertTrue(waitFor(60_000) { reprise != null })
        assertTrue(reprise!!.terminee)
        // The retake photo adds a new capture row, whose id is the largest.
        val nouvelle = captures().maxOf { it.id }
        // Both of book 7's pages now point to the new capture, so the old pages were replaced
        // rather than kept alongside.
        assertEquals(listOf(nouvelle, nouvelle), runBlocking { db.pageDao().getPagesByBook(7) }.map { it.captureId })
    }

    @Test fun processPendingBatchTurnsPendingPhotosIntoPagesAndReportsProgress() {
        FileCamera.image = livreOuvert()
        val e = ouvrir()
        e.setBatchProcessingEnabled(true)
        var gardees = false
        e.onPagesKept = { gardees = true }
        e.onPedalPressed()
        assertTrue(waitFor(5000) { e.capturesEnAttente == 1 })
        e.processPendingBatch()
        assertTrue(waitFor(60_000) { gardees })
        // The last progress value reports nothing remaining and two pages created from the one
        // photo of the open book.
        val fin = e.ocrProgressFlow.value!!
        assertEquals(0, fin.remaining); assertEquals(2, fin.pagesCreated)
        assertEquals(0, e.capturesEnAttente)
        assertEquals(2, runBlocking { db.pageDao().getPagesByCapture(captures().single().id) }.size)
    }

    @Test fun fiftyViewsRefuseTheNextPhotoAndFireOnLimiteLite() {
        runBlocking {
            // Fifty pending rows with dummy paths; recompter loads them into Lite so the next
            // photo is over the limit.
            for (i in 1..50) db.captureDao().insertCapture(CaptureEntity(bookId = 7, filePath = "/v$i.jpg", timestamp = i.toLong(), status = "ATTENTE"))
            Lite.recompter(context)
        }
        FileCamera.image = vue(1)
        val e = ouvrir()
        var limite = 0
        e.onLimiteLite = { limite++ }
        e.onPedalPressed()
        assertTrue(waitFor(1000) { limite == 1 })
        // A short plain wait, so a photo that slipped past the limit would have time to appear in
        // the count checked next.
        waitFor(300) { false }
        assertEquals(50, captures().size)
    }

    @Test fun sameViewTwiceIsRefusedAndANewViewPasses() {
        FileCamera.image = vue(1)
        val e = ouvrir()
        e.setBatchProcessingEnabled(true)
        var memeVue = 0
        e.onMemeVue = { memeVue++ }
        waitFor(1500) { false }  // a few analysis frames
        e.onPedalPressed()
        assertTrue(waitFor(5000) { e.capturesEnAttente == 1 })
        // A second press on the unchanged view fires onMemeVue and stores nothing.
        e.onPedalPressed()
        assertTrue(waitFor(1000) { memeVue == 1 })
        FileCamera.image = vue(2)
        // Analysis frames of vue(2) must pass before the press, so the engine sees a different
        // view.
        waitFor(1500) { false }
        e.onPedalPressed()
        assertTrue(waitFor(5000) { e.capturesEnAttente == 2 })
        assertEquals(2, captures().size)
        assertEquals(1, memeVue)
    }

    @Test fun armedAutoCaptureTakesEachNewStillViewOnce() {
        FileCamera.image = vue(1)
        val e = ouvrir()
        e.setBatchProcessingEnabled(true)
        // In auto-capture mode a still view is photographed without any pedal press.
        e.setAutoCaptureMode(true)
        assertTrue(waitFor(5000) { e.capturesEnAttente == 1 })
        waitFor(1500) { false }  // the same view stays: no second photo
        assertEquals(1, e.capturesEnAttente)
        FileCamera.image = vue(2)
        assertTrue(waitFor(5000) { e.capturesEnAttente == 2 })
    }

    @Test fun wantedFramingCheckAnnouncesAStableMessageOnce() {
        FileCamera.image = livreOuvert()
        val e = ouvrir()
        val annonces = mutableListOf<String>()
        e.surAnnonceDecor = { annonces += it }
        // Setting decorVoulu starts the framing check.
        e.decorVoulu = true
        assertTrue(waitFor(5000) { annonces.isNotEmpty() })
        waitFor(1500) { false }
        // After 1.5 s more analysis there is still one announcement, equal to annonceDecor, and
        // numeroAnnonceDecor counts it as the first.
        assertEquals(listOf(e.annonceDecor), annonces)
        assertEquals(1, e.numeroAnnonceDecor)
    }

    @Test fun coverAndDirectReadingHandBackThePicture() {
        FileCamera.image = vue(1)
        val e = ouvrir()
        var couverture: Bitmap? = null; var lecture: Bitmap? = null
        e.captureCouverture { couverture = it }
        // Both requests are in flight at once, and both must return a picture.
        e.captureForDirectReading { lecture = it }
        assertTrue(waitFor(5000) { couverture != null && lecture != null })
        for (b in listOf(couverture!!, lecture!!)) {
            // The width matches the 320-px source frame.
            assertEquals(320, b.width)
            val rouge = b.getPixel(40, 40)
            // Pixel (40,40) must be strongly red with little green. A mirrored or upside-down
            // image would put the square elsewhere, and swapped channels would change the colour.
            assertTrue(Color.red(rouge) > 200 && Color.green(rouge) < 60)
        }
        // No picture from the camera: the cover callback gets null
        FileCamera.image = null
        var echec = false
        // The flag is set only when the callback receives null.
        e.captureCouverture { echec = it == null }
        assertTrue(waitFor(5000) { echec })
    }

    @Test fun zoomExposureAndTorchReachTheCamera() {
        val e = ouvrir()
        e.setZoom(2f); e.setExposure(3); e.toggleTorch()
        val info = ProcessCameraProvider.getInstance(context).get().availableCameraInfos.single()
        // TorchState.ON is 1 in CameraX. The camera info is polled until zoom, exposure and torch
        // all show the new values.
        assertTrue(waitFor(2000) { info.zoomState.value?.zoomRatio == 2f && info.exposureState.exposureCompensationIndex == 3 && info.torchState.value == 1 })
        e.setZoom(10f)  // beyond the camera's 4x
        // The request of 10 is clamped to the camera's maximum zoom of 4.
        assertEquals(4f, e.zoomLevel)
    }
}
