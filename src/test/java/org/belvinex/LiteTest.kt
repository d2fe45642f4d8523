/*
 * Checks Lite's limits. recompter counts views from the database: a capture with pages counts once
 * for its two sides, and a pending capture counts too. With fifty views, capturePossible is false
 * and restant reaches zero. Books and imported libraries are also bounded.
 */
package org.belvinex

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.belvinex.db.AppDatabase
import org.belvinex.db.CaptureEntity
import org.belvinex.db.PageEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiteTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @After fun close() = AppDatabase.fermer()

    @Test fun viewsCountPagedCapturesAndPendingOnesUpToFifty() = runBlocking {
        val db = AppDatabase.getDatabase(context)
        // 48 views with pages (two sides each) and one pending capture
        for (c in 1..48) for (side in listOf("GAUCHE", "DROITE"))
            db.pageDao().insertPage(PageEntity(captureId = c, bookId = 1, detectedPageNum = null, confirmedPageNum = null,
                side = side, headerText = "", bodyText = "", footerText = "", confidence = 1f))
        // This pending capture has no pages yet but still counts, so 48 views plus 1 gives 49,
        // leaving 1.
        db.captureDao().insertCapture(CaptureEntity(bookId = 1, filePath = "/x.jpg", timestamp = 1, status = "ATTENTE"))
        Lite.recompter(context)
        assertEquals(49, Lite.vues)
        assertTrue(Lite.capturePossible())
        assertEquals(1, Lite.restant())
        // A second pending capture brings the count to 50, where capture is refused.
        db.captureDao().insertCapture(CaptureEntity(bookId = 1, filePath = "/y.jpg", timestamp = 2, status = "ATTENTE"))
        Lite.recompter(context)
        assertFalse(Lite.capturePossible())
        assertEquals(0, Lite.restant())
    }

    @Test fun booksAndImportedLibrariesAreBounded() {
        assertTrue(Lite.livrePossible(1))
        assertFalse(Lite.livrePossible(2))
        // refusBibliotheque returns null when the library is accepted: (2, 50) passes, while 3 in
        // the first argument or 51 in the second is refused.
        assertNull(Lite.refusBibliotheque(2, 50))
        assertNotNull(Lite.refusBibliotheque(3, 10))
        assertNotNull(Lite.refusBibliotheque(1, 51))
    }
}
