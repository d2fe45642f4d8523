/*
 * Tests BatchProcessor's end-of-batch passes on rows inserted straight into the database for book
 * 1. resolveDuplicatesForBook picks one page among those sharing a side and a number.
 * interpolateAndSaveMissingPageNumbers discards an outlying number and fills the gaps in confirmed
 * numbers. Captures get rising timestamps, so a higher capture is a more recent shot.
 */
package org.belvinex.ocr

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.belvinex.db.AppDatabase
import org.belvinex.db.CaptureEntity
import org.belvinex.db.PageEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Doublons et numéros des pages d'un livre, par les passes de fin de lot. */
@RunWith(RobolectricTestRunner::class)
class RangementPagesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = AppDatabase.getDatabase(ctx)

    @After fun fermer() = AppDatabase.fermer()

    /**
     * Captures 1..n get timestamps 1..n and the TRAITE status; their ids are returned in that
     * order.
     */
    private fun captures(n: Int) = runBlocking {
        (1..n).map { db.captureDao().insertCapture(CaptureEntity(bookId = 1, filePath = "/c$it.jpg", timestamp = it.toLong(), status = "TRAITE")).toInt() }
    }

    /**
     * Detected and confirmed numbers start out equal; the tests vary body lengths to make one copy
     * less complete than another.
     */
    private fun page(capture: Int, cote: String, num: Int?, corps: String) = runBlocking {
        db.pageDao().insertPage(PageEntity(captureId = capture, bookId = 1, detectedPageNum = num, confirmedPageNum = num,
            side = cote, headerText = "", bodyText = corps, footerText = "", confidence = 0.9f))
    }

    @Test fun leDoublonLePlusRecentGagneSaufSIlEstMoinsComplet() = runBlocking {
        val (c1, c2, c3) = captures(3)
        page(c1, "GAUCHE", 12, "a".repeat(300)); page(c2, "GAUCHE", 12, "b".repeat(280))
        page(c1, "DROITE", 13, "c".repeat(300)); page(c3, "DROITE", 13, "d".repeat(20))

        val ecartees = BatchProcessor.resolveDuplicatesForBook(ctx, 1)

        // For page 12, the newer copy (280 characters against 300) wins and c1's copy is
        // discarded. For page 13, the newer copy has only 20 characters, so c3's copy is the one
        // discarded.
        assertEquals(listOf(c1 to 12, c3 to 13), ecartees.map { it.captureId to it.detectedPageNum }.sortedBy { it.second })
        // Survivors are identified by the first letter of their body: b (c2, page 12) and c (c1,
        // page 13).
        assertEquals(setOf('b', 'c'), db.pageDao().getPagesByBook(1).map { it.bodyText[0] }.toSet())
    }

    @Test fun unNumeroAberrantEstEcarteEtLesTrousInterpoles() = runBlocking {
        val c = captures(4)
        // The pairs per capture are 10/11, 12/?, 514/15 and 16/17: 514 breaks the run and c[1]'s
        // right page has no number.
        listOf(10 to 11, 12 to null, 514 to 15, 16 to 17).forEachIndexed { i, (g, d) ->
            page(c[i], "GAUCHE", g, "g$i"); page(c[i], "DROITE", d, "d$i")
        }

        // The 2 counts the pages given a number: 13 for the unnumbered right page and 14 in place
        // of 514.
        assertEquals(2, BatchProcessor.interpolateAndSaveMissingPageNumbers(ctx, 1))

        // Ordered by capture, then left before right, the confirmed numbers must run from 10 to 17
        // with no gap.
        val pages = db.pageDao().getPagesByBook(1).sortedWith(compareBy({ it.captureId }, { it.side == "DROITE" }))
        assertEquals((10..17).toList(), pages.map { it.confirmedPageNum })
    }
}
