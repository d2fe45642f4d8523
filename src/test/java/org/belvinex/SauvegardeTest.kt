/*
 * Robolectric tests of Sauvegarde. bibliotheque fills the real database with one book per title,
 * each with a page and a cover file. exporterFichier writes them to a zip, viderAppli wipes the
 * database, files and preferences, and restaurer brings the zip back. Restore returns null on
 * success, and the second test checks its refusal text against Lite.refusBibliotheque.
 */
package org.belvinex

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.belvinex.db.AppDatabase
import org.belvinex.db.BookEntity
import org.belvinex.db.PageEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SauvegardeTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Closes the shared database after each test, so the next test reopens it.
     */
    @After fun close() = AppDatabase.fermer()

    /** Une bibliothèque : un livre par titre, une page avec image et une couverture chacun. */
    private fun bibliotheque(vararg titres: String) = runBlocking {
        val db = AppDatabase.getDatabase(ctx)
        titres.forEachIndexed { i, t ->
            val image = File(ctx.filesDir, "page$i.jpg").apply { writeText("image $t") }
            val couverture = File(ctx.filesDir, "couv$i.jpg").apply { writeText("couverture $t") }
            val id = db.libraryDao().insertBook(BookEntity(title = t, couverturePath = couverture.path)).toInt()
            db.pageDao().insertPage(PageEntity(captureId = i + 1, bookId = id, detectedPageNum = 7,
                confirmedPageNum = null, side = "GAUCHE", headerText = "", bodyText = "texte $t",
                footerText = "", confidence = 1f, pageImagePath = image.path))
        }
    }

    /** L'appli vidée : ni base, ni images, ni réglage. */
    private fun viderAppli() {
        AppDatabase.fermer()
        ctx.deleteDatabase("lecture_ocr_db")
        // listFiles can return null, in which case nothing is deleted.
        ctx.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        ctx.getSharedPreferences("reglages", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Test fun backupIsReadBackAndRestoredIntoAnEmptyApp() {
        Reglages.init(ctx)
        // Reglages is initialised first; the zoom of 2.5 written to its preferences must survive
        // the round trip.
        ctx.getSharedPreferences("reglages", Context.MODE_PRIVATE).edit().putFloat("zoom", 2.5f).commit()
        bibliotheque("Un", "Deux")
        val zip = File(ctx.cacheDir, "envoi/sauvegarde.zip")
        // Two books with one page each give 2 pages in the export report.
        assertEquals(2, Sauvegarde.exporterFichier(ctx, zip)!!.pages)
        val infos = Sauvegarde.lireInfos(ctx, Uri.fromFile(zip))!!
        // lireInfos reads the titles and page counts from the zip without restoring it.
        assertEquals(listOf("Un" to 1, "Deux" to 1), infos.livres)
        assertEquals(12, infos.versionBase)

        viderAppli()
        // A null result means the restore succeeded.
        assertNull(Sauvegarde.restaurer(ctx, Uri.fromFile(zip)))
        val db = AppDatabase.getDatabase(ctx)
        val livres = runBlocking { db.libraryDao().getAllBooks() }
        assertEquals(setOf("Un", "Deux"), livres.map { it.title }.toSet())
        val page = runBlocking { db.pageDao().getPagesByBook(livres.first { it.title == "Un" }.id) }.single()
        // les chemins sont recollés aux dossiers de cet appareil, les fichiers sont là
        assertEquals("image Un", File(page.pageImagePath!!).readText())
        // Images written under filesDir come back under the external files directory of this
        // device.
        assertEquals(ctx.getExternalFilesDir(null), File(page.pageImagePath!!).parentFile)
        assertTrue(livres.all { File(it.couverturePath!!).readText().startsWith("couverture") })
        assertEquals(2.5f, Reglages.zoom)
    }

    @Test fun liteRefusesALibraryOfThreeBooks() {
        bibliotheque("Un", "Deux", "Trois")
        val zip = File(ctx.cacheDir, "trois.zip")
        Sauvegarde.exporterFichier(ctx, zip)
        viderAppli()
        // A library of three books is refused with Lite's message, and nothing is written to the
        // database.
        assertEquals(Lite.refusBibliotheque(3, 3), Sauvegarde.restaurer(ctx, Uri.fromFile(zip)))
        assertTrue(runBlocking { AppDatabase.getDatabase(ctx).libraryDao().getAllBooks() }.isEmpty())
    }
}
