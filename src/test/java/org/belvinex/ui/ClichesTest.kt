/*
 * Tests chargerClichesDuLivre, which loads a book's captures from the database, orders them by
 * shooting time, and attaches their pages, a label and a target page. In this test, it keeps only
 * the captures that have pages or are still pending. It also tests numeroPropose, which suggests a
 * page number from the nearest numbered neighbour in a list. The database is closed after each
 * test.
 */
package org.belvinex.ui

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.belvinex.db.AppDatabase
import org.belvinex.db.CaptureEntity
import org.belvinex.db.PageEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClichesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @After fun close() = AppDatabase.fermer()

    /**
     * confirmed defaults to null, so only the detected number counts unless a test passes one.
     */
    private fun page(id: Int, capture: Int, num: Int?, side: String, confirmed: Int? = null) =
        PageEntity(id = id, captureId = capture, bookId = 1, detectedPageNum = num, confirmedPageNum = confirmed,
            side = side, headerText = "", bodyText = "", footerText = "", confidence = 1f)

    @Test fun clichesOfABookInShootingOrderWithTheirLabels() = runBlocking {
        val dao = AppDatabase.getDatabase(context).captureDao()
        // Timestamps 30, 10, 20, 40 and 50 are inserted out of order; only the capture at 20 is
        // pending (ATTENTE).
        val c = listOf(30L to "TRAITE", 10L to "TRAITE", 20L to "ATTENTE", 40L to "TRAITE", 50L to "TRAITE")
            .map { (t, s) -> dao.insertCapture(CaptureEntity(bookId = 1, filePath = "/c$t.jpg", timestamp = t, status = s)).toInt() }
        // A capture of book 2, which must not appear in book 1's list.
        dao.insertCapture(CaptureEntity(bookId = 2, filePath = "/autre.jpg", timestamp = 1, status = "TRAITE"))
        val pages = listOf(
            page(1, c[0], 13, "DROITE"), page(2, c[0], 99, "GAUCHE", confirmed = 12),
            page(3, c[1], null, "GAUCHE"), page(4, c[4], 7, "DROITE"))
        // c[3] has no page and is not pending: left out
        val cliches = chargerClichesDuLivre(context, 1, pages)
        // Ordered by timestamp: 10 (c[1]), 20 (c[2]), 30 (c[0]), 50 (c[4]).
        assertEquals(listOf(c[1], c[2], c[0], c[4]), cliches.map { it.capture.id })
        // c[0]'s pages were passed right then left, and they come back left first.
        assertEquals(listOf("GAUCHE", "DROITE"), cliches[2].pages.map { it.side })
        // c[0] reads 12-13 because its confirmed 12 takes precedence over the detected 99.
        assertEquals(listOf("sans numéro", "en attente", "p. 12-13", "p. 7"), cliches.map { it.libelle })
        // No "##" page in the file names: the page follows the view's rank in the book's shooting order (1, 2, 3, 5).
        assertEquals(listOf(1, 3, 5, 9), cliches.map { it.versPage })
        // A view with no pages is labelled "aucune page".
        assertEquals("aucune page", Cliche(CaptureEntity(bookId = 1, filePath = "", timestamp = 0, status = "TRAITE"), emptyList()).libelle)
    }

    @Test fun proposedNumberFollowsTheNearestNumberedNeighbour() {
        // Page 1 was detected as 99 but confirmed as 12, and page 4 is detected as 16.
        val l = listOf(page(1, 1, 99, "GAUCHE", confirmed = 12), page(2, 1, null, "DROITE"),
            page(3, 2, null, "GAUCHE"), page(4, 2, 16, "DROITE"))
        assertEquals(13, numeroPropose(l, l[1]))   // the earlier neighbour, confirmed number first
        assertEquals(15, numeroPropose(l, l[2]))   // else the later one, minus the distance
        val debut = listOf(page(5, 3, null, "GAUCHE"), page(6, 3, 1, "DROITE"))
        // 1 minus one place gives 0, which yields null.
        assertNull(numeroPropose(debut, debut[0])) // 0 is no page number
        assertNull(numeroPropose(l, page(9, 9, null, "GAUCHE")))
        // Seven unnumbered left pages come before page 30, so loin[0] sits seven places before it.
        val loin = (1..7).map { page(10 + it, 4, null, "GAUCHE") } + page(20, 4, 30, "DROITE")
        assertNull(numeroPropose(loin, loin[0]))   // seven pages away: too far
        // loin[1] is six places before 30, which gives 24.
        assertEquals(24, numeroPropose(loin, loin[1]))
    }
}
