/*
 * Runs the batch OCR pipeline end to end on photos of an open book drawn with Canvas in native
 * graphics mode. Each photo is saved as a JPEG and registered as a pending-batch capture in the
 * app database. BatchProcessor.processPendingCaptures then turns it into left and right page rows,
 * each with a header, body, folio, layout JSON and page image, and marks the capture processed.
 * Further tests cover inferring an unreadable folio, keeping each book's folios separate, a
 * missing file, and the direct-read path. The database is closed after each test.
 */
package org.belvinex.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.belvinex.db.AppDatabase
import org.belvinex.db.BookEntity
import org.belvinex.db.CAPTURE_STATUS_PENDING_BATCH
import org.belvinex.db.CaptureEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BatchProcessorTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = AppDatabase.getDatabase(ctx)

    @After fun fermer() = AppDatabase.fermer()

    /**
     * The asserted phrases cross line breaks ("petit" / "garçon", "des livres" / "de voyages"), so
     * the OCR output must rejoin lines into running text.
     */
    private val gauche = listOf("Il était une fois un petit", "garçon qui vivait seul dans", "une grande maison au bord de",
        "la mer. Chaque matin, il allait", "regarder les bateaux partir", "vers les îles lointaines.")
    private val droite = listOf("Le soir venu, il rentrait", "chez lui et lisait des livres", "de voyages près du feu, en",
        "rêvant aux pays dont parlaient", "les marins sur le port de la", "petite ville endormie.")

    /** Photo d'un livre ouvert : deux pages de texte noir sur blanc, titre courant et folio. */
    private fun photoLivreOuvert(folioGauche: Int, folioDroitLisible: Boolean = true): Bitmap {
        // The left page's text starts at x=90 and the right page's at x=890, so each page sits in
        // its own half of the 1600 px width.
        val photo = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888)
        val c = Canvas(photo)
        c.drawColor(Color.WHITE)
        val p = Paint().apply { color = Color.BLACK; textSize = 34f; isAntiAlias = true; typeface = Typeface.SERIF }
        // Each entry is (left x, lines, running title, folio); the right page gets folioGauche +
        // 1, for example 42 and 43.
        for ((x0, lignes, titre, folio) in listOf(
            listOf(90, gauche, "LA MER", folioGauche), listOf(890, droite, "LE PORT", folioGauche + 1))) {
            // The entries are List<Any>, so the destructured values are cast back; the casts also
            // smart-cast x0 and lignes for the code below.
            x0 as Int; lignes as List<*>
            c.drawText(titre as String, x0 + 220f, 110f, p)
            lignes.forEachIndexed { i, l ->
                // Justified lines, 620 px wide, as in a printed book (the last one is left short).
                val mots = (l as String).split(' ')
                // Justification: 620 px minus the words' total width is split over the mots.size -
                // 1 gaps, so a 5-word line gets 4 equal gaps. The last line uses one space width
                // instead.
                val blanc = if (i == lignes.size - 1) p.measureText(" ") else (620f - mots.sumOf { p.measureText(it).toDouble() }.toFloat()) / (mots.size - 1)
                var x = x0.toFloat()
                // Lines are 60 px apart from y=230, so the six lines end at y=530, well above the
                // folio at y=900.
                for (m in mots) { c.drawText(m, x, 230f + i * 60, p); x += p.measureText(m) + blanc }
            }
            // The folio is centred at x0 + 310, half of the 620 px text width. The right folio is
            // drawn only when folioDroitLisible is true.
            if (x0 == 90 || folioDroitLisible) c.drawText(folio.toString(), x0 + 310f - p.measureText(folio.toString()) / 2, 900f, p)
        }
        return photo
    }

    /**
     * Every call writes the same capture.jpg, so a capture must be processed before the next call,
     * as the continuity test does with also. The function returns the new capture's row id.
     */
    private fun enAttente(photo: Bitmap, bookId: Int): Int {
        val f = File(ctx.filesDir, "capture.jpg")
        f.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return runBlocking {
            db.captureDao().insertCapture(CaptureEntity(bookId = bookId, filePath = f.path, timestamp = 1, status = CAPTURE_STATUS_PENDING_BATCH)).toInt()
        }
    }

    @Test fun unePhotoDeLivreOuvertDevientDeuxPages() = runBlocking(Dispatchers.Default) {
        val livre = db.libraryDao().insertBook(BookEntity(title = "Essai")).toInt()
        val capture = enAttente(photoLivreOuvert(42), livre)
        val progres = mutableListOf<OcrProgress>()

        BatchProcessor.processPendingCaptures(ctx, onProgress = { progres += it })

        // false sorts before true, so the left page comes first.
        val pages = db.pageDao().getPagesByCapture(capture).sortedBy { it.side != "GAUCHE" }
        assertEquals(listOf("GAUCHE", "DROITE"), pages.map { it.side })
        assertEquals(listOf(42, 43), pages.map { it.detectedPageNum })
        assertEquals(listOf("LA MER", "LE PORT"), pages.map { it.headerText })
        assertTrue(pages[0].bodyText, pages[0].bodyText.contains("petit garçon"))
        assertTrue(pages[1].bodyText, pages[1].bodyText.contains("des livres de voyages"))
        // The !! means a page missing its layout or image path fails with an exception rather than
        // a false assertion.
        assertTrue(pages.all { it.layoutJson!!.contains("\"lines\"") && File(it.pageImagePath!!).exists() })
        assertEquals("TRAITE", db.captureDao().getCapturesByBook(livre).single().status)
        // The final progress report must show no captures left and two pages created.
        assertEquals(0, progres.last().remaining)
        assertEquals(2, progres.last().pagesCreated)
    }

    @Test fun unFolioIlliblePrendLaSuiteDeLAutrePage() = runBlocking(Dispatchers.Default) {
        val livre = db.libraryDao().insertBook(BookEntity(title = "Essai")).toInt()
        // Only the left folio, 18, is drawn; the expected 19 on the right comes from the left
        // page.
        val capture = enAttente(photoLivreOuvert(18, folioDroitLisible = false), livre)
        BatchProcessor.processPendingCaptures(ctx)
        assertEquals(listOf(18, 19), folios(capture))
        // Each book is judged against its own last folio: a photo of another book at 200-201 in between
        // changes nothing. A page skip of more than 30 costs one photo's folios, then reading goes on.
        val autre = db.libraryDao().insertBook(BookEntity(title = "Autre")).toInt()
        // Captures are queued and processed one at a time. First comes the other book at 200, with
        // both folios legible. Then come this book's photos at 20, 60 and 62, each with only the
        // left folio drawn.
        val suite = listOf(200 to autre, 20 to livre, 60 to livre, 62 to livre).map { (folio, l) ->
            enAttente(photoLivreOuvert(folio, folioDroitLisible = l == autre), l).also { BatchProcessor.processPendingCaptures(ctx) }
        }
        // From 21 to 60 is a jump of 39, over 30, so that photo's folios stay null; the next
        // photo, at 62, is read normally.
        assertEquals(listOf(listOf(200, 201), listOf(20, 21), listOf(null, null), listOf(62, 63)), suite.map { folios(it) })
    }

    /**
     * Folios of one capture, left page first, sorted as in the first test.
     */
    private suspend fun folios(capture: Int) =
        db.pageDao().getPagesByCapture(capture).sortedBy { it.side != "GAUCHE" }.map { it.detectedPageNum }

    @Test fun unePhotoEffaceePasseEnErreurDeLecture() = runBlocking(Dispatchers.Default) {
        val livre = db.libraryDao().insertBook(BookEntity(title = "Essai")).toInt()
        // The file at this path was never written, so reading the capture fails.
        db.captureDao().insertCapture(CaptureEntity(bookId = livre, filePath = File(ctx.filesDir, "effacee.jpg").path,
            timestamp = 1, status = CAPTURE_STATUS_PENDING_BATCH))
        BatchProcessor.processPendingCaptures(ctx)
        assertEquals("ERREUR_LECTURE", db.captureDao().getCapturesByBook(livre).single().status)
    }

    @Test fun laLectureDirecteRendLeTexteDesDeuxPages() = runBlocking(Dispatchers.Default) {
        // No database row is involved; with pageUnique = false, the two halves' text comes back in
        // gauche and droite.
        val r = BatchProcessor.performOcrLectureDirecte(ctx, photoLivreOuvert(42), appliquerContrastePourOcr = false,
            pageUnique = false, construireVerify = false)
        assertTrue(r.gauche, r.gauche.contains("petit garçon qui vivait seul"))
        assertTrue(r.droite, r.droite.contains("lisait des livres"))
        // More than 1000 px is wider than either 800 px half of the 1600 px photo.
        assertTrue(r.bitmap.width > 1000)
    }
}
