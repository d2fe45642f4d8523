/*
 * Checks AppDatabase's DAOs on a Robolectric database. The first test covers book ordering,
 * REPLACE inserts and folio bounds; the second covers the orderings, counts and deletes of
 * captures and pages. Each test uses the getDatabase singleton and closes it afterwards.
 */
package org.belvinex.db

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val db = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())

    @After fun close() = AppDatabase.fermer()

    /**
     * The body text encodes number and side, so page(c1, 1, 13, "DROITE") reads "p13DROITE" and
     * ordering checks can be read straight from bodyText.
     */
    private fun page(capture: Int, book: Int, num: Int?, side: String, confirmed: Int? = null) =
        PageEntity(captureId = capture, bookId = book, detectedPageNum = num, confirmedPageNum = confirmed,
            side = side, headerText = "", bodyText = "p$num$side", footerText = "", confidence = 0.9f)

    @Test fun booksAreListedUnfinishedFirstThenLastOpened() = runBlocking {
        val books = db.libraryDao()
        books.insertBook(BookEntity(title = "Ancien", lastOpenedAt = 1))
        val fini = books.insertBook(BookEntity(title = "Fini", lastOpenedAt = 3)).toInt()
        books.insertBook(BookEntity(title = "Récent", lastOpenedAt = 2))
        // Marking the most recently opened book finished sends it to the end, despite its
        // lastOpenedAt of 3.
        books.majTermine(fini, true)
        assertEquals(listOf("Récent", "Ancien", "Fini"), books.getAllBooks().map { it.title })
        // REPLACE: the same id overwrites the row
        books.insertBook(BookEntity(id = fini, title = "Fini, relu", lastOpenedAt = 3))
        assertEquals("Fini, relu", books.getBookById(fini)?.title)
        books.majBornes(fini, 5, 120)
        // majBornes sets premierFolio and dernierFolio to 5 and 120.
        assertEquals(5 to 120, books.getBookById(fini)!!.let { it.premierFolio to it.dernierFolio })
        books.deleteBook(fini)
        // Deleting the finished book leaves the other two of the three.
        assertEquals(2, books.getAllBooks().size)
    }

    @Test fun capturesAndPagesGoBackInTheOrdersOfTheQueries() = runBlocking {
        val captures = db.captureDao()
        val c1 = captures.insertCapture(CaptureEntity(bookId = 1, filePath = "/a.jpg", timestamp = 10, status = "TRAITE")).toInt()
        val c2 = captures.insertCapture(CaptureEntity(bookId = 1, filePath = "/b.jpg", timestamp = 20, status = CAPTURE_STATUS_PENDING_BATCH)).toInt()
        captures.insertCapture(CaptureEntity(bookId = 2, filePath = "/c.jpg", timestamp = 5, status = "BRUT"))
        // A book's captures come back newest timestamp first, and book 2's row is excluded.
        assertEquals(listOf("/b.jpg", "/a.jpg"), captures.getCapturesByBook(1).map { it.filePath })
        // Only the CAPTURE_STATUS_PENDING_BATCH row is counted; TRAITE and BRUT rows are not.
        assertEquals(1, captures.nombreEnAttente())

        val pages = db.pageDao()
        pages.insertPage(page(c1, 1, 13, "DROITE"))
        pages.insertPage(page(c1, 1, 12, "GAUCHE"))
        pages.insertPage(page(c2, 1, 99, "GAUCHE", confirmed = 10))
        pages.insertPage(page(c2, 2, 1, "DROITE"))
        // The page with confirmed number 10 comes first although its detected number is 99, so the
        // confirmed number takes part in the ordering: 10, then 12, then 13. Book 2's page is
        // excluded.
        assertEquals(listOf("p99GAUCHE", "p12GAUCHE", "p13DROITE"), pages.getPagesByBook(1).map { it.bodyText })
        // Capture c1's pages come back in insertion order, DROITE then GAUCHE, which is the
        // reverse of their page numbers.
        assertEquals(listOf("DROITE", "GAUCHE"), pages.getPagesByCapture(c1).map { it.side })
        // The count is 2, the number of distinct captures holding pages, although four pages
        // exist.
        assertEquals(2, pages.nombreVues())
        // Book 1 has three pages and book 2 has one, listed in book-id order.
        assertEquals(listOf(PagesDuLivre(1, 3), PagesDuLivre(2, 1)), pages.compterPagesParLivre())

        // Each delete returns the number of rows it removed.
        assertEquals(3, pages.deletePagesByBook(1))
        assertEquals(1, captures.deleteCaptures(captures.getCapturesByBook(2)))
        assertEquals(2, captures.deleteCapturesByBook(1))
        assertEquals(0, captures.getAllCaptures().size)
    }
}
