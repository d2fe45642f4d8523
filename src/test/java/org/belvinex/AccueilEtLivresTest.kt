/*
 * Robolectric UI tests that drive MainActivity through its screens: the phone check and transfer
 * offer on first launch; creating, renaming, closing, reopening and deleting a book under the Lite
 * two-book limit; saving and clearing a book's page range; and the Lite notice from the home
 * screen. Each test starts through demarrer, which sets up FileCamera and Reglages and then waits
 * for the home screen. fermer resets the activity, the database and Reglages so that tests cannot
 * leak state into each other. The helpers idle the main looper on every poll so that posted work
 * actually runs.
 */
package org.belvinex

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.belvinex.camera.FileCamera
import org.belvinex.db.AppDatabase
import org.belvinex.db.BookEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, books, page range, Lite notice: driven through MainActivity's screens. */
@RunWith(RobolectricTestRunner::class)
class AccueilEtLivresTest {
    /**
     * An empty compose rule, because the activity is launched by ActivityScenario and not by the
     * rule.
     */
    @get:Rule val regle = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun fermer() {
        scenario.close()
        AppDatabase.fermer()
        // Clears Reglages' private field p by reflection, so the next test's Reglages.init starts
        // from nothing.
        Reglages::class.java.getDeclaredField("p").let { it.isAccessible = true; it.set(null, null) }
    }

    /** Starts MainActivity (not a first launch unless [premier]) and waits for the home screen. */
    private fun demarrer(premier: Boolean = false): MainActivity {
        FileCamera.install(ctx)
        Reglages.init(ctx)
        // Marks the phone check as already offered, so it only opens when premier is true.
        if (!premier) Reglages.verificationProposee = true
        scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var a: MainActivity
        scenario.onActivity { a = it }
        // The tests count on one book being active after launch on an empty database: creating a
        // book then gives two.
        attendre { a.activeBook != null }
        regle.onNodeWithText("CHOISIR UN LIVRE").assertExists()
        return a
    }

    private fun livres() = runBlocking { AppDatabase.getDatabase(ctx).libraryDao().getAllBooks() }
    /**
     * Polls for up to 10 s, running queued main-looper work before each check.
     */
    private fun attendre(test: () -> Boolean) = regle.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); test() }
    /**
     * Waits for the text, then clicks its last match, which is the dialog's button when the same
     * label also shows behind it, as with CRÉER, RENOMMER, CLÔTURER and SUPPRIMER.
     */
    private fun clic(texte: String) {
        attendre { regle.onAllNodesWithText(texte).fetchSemanticsNodes().isNotEmpty() }
        regle.onAllNodesWithText(texte).onLast().performClick()
    }
    /**
     * Scrolls first because the home column can be taller than the screen; onNodeWithText needs
     * exactly one match.
     */
    private fun accueil(texte: String) = regle.onNodeWithText(texte).performScrollTo().performClick()

    @Test fun premierLancementOuvreLaVerificationPuisLOffreDeReception() {
        demarrer(premier = true)
        regle.onNodeWithText("VÉRIFICATION DU TÉLÉPHONE").assertExists()
        clic("FERMER")
        // Waits for exactly one offer dialog after the check screen closes.
        attendre { regle.onAllNodesWithText("VOUS CHANGEZ DE TÉLÉPHONE ?").fetchSemanticsNodes().size == 1 }
        clic("PLUS TARD")
        regle.onNodeWithText("VOUS CHANGEZ DE TÉLÉPHONE ?").assertDoesNotExist()
        // Choosing PLUS TARD still records the offer as made.
        assertTrue(Reglages.receptionProposee)
    }

    @Test fun livresCreesRenommesClosRouvertsSupprimes() {
        val a = demarrer()
        accueil("CHOISIR UN LIVRE")
        clic("NOUVEAU LIVRE")
        regle.onNode(hasSetTextAction()).performTextReplacement("Odyssée")
        clic("CRÉER")
        // Waits for both the database and the activity: the new book is active and library mode is
        // left.
        attendre { livres().size == 2 && a.activeBook?.title == "Odyssée" && !a.isLibraryMode }
        // Lite : un troisième livre est refusé, avec l'avis.
        accueil("CHOISIR UN LIVRE")
        clic("NOUVEAU LIVRE")
        clic("CRÉER")
        // Under Lite, a third book is refused with a notice, and the count stays at two.
        regle.onNodeWithText(Lite.MESSAGE_LIVRES).assertExists()
        clic("OK")
        assertEquals(2, livres().size)
        // Le livre actif (Odyssée) : renommer, clore avec confirmation, rouvrir, supprimer.
        clic("RENOMMER")
        regle.onNode(hasSetTextAction()).performTextReplacement("Iliade")
        clic("RENOMMER")
        attendre { livres().any { it.title == "Iliade" } }
        clic("CLÔTURER")
        // Waits for the confirmation dialog, so the next click hits its button.
        attendre { regle.onAllNodesWithText("CLÔTURER LE LIVRE").fetchSemanticsNodes().size == 1 }
        clic("CLÔTURER")
        attendre { livres().single { it.title == "Iliade" }.termine }
        clic("ROUVRIR")
        attendre { !livres().single { it.title == "Iliade" }.termine }
        clic("SUPPRIMER")
        // The second SUPPRIMER confirms the deletion, leaving only the first book.
        clic("SUPPRIMER")
        attendre { livres().size == 1 && livres().none { it.title == "Iliade" } }
    }

    @Test fun lesBornesDuLivreSontEnregistrees() {
        val a = demarrer()
        accueil("CHOISIR UN LIVRE")
        clic("PAGES")
        // The first field is the first folio and the second is the last folio.
        val champs = regle.onAllNodes(hasSetTextAction())
        champs[0].performTextReplacement("5")
        champs[1].performTextReplacement("120")
        // The dialog scrolls: its buttons are reached on a phone's screen.
        accueil("ENREGISTRER")
        // Waits on the activity's copy of the book, then checks the stored row.
        attendre { a.activeBook?.premierFolio == 5 }
        assertEquals(listOf(5 to 120), livres().map { it.premierFolio to it.dernierFolio })
        clic("PAGES")
        accueil("EFFACER LES BORNES")
        attendre { a.activeBook?.premierFolio == null }
        assertEquals(listOf(null to null), livres().map { it.premierFolio to it.dernierFolio })
    }

    @Test fun avisLiteQuandUnTroisiemeLivreEstDemandeDeLAccueil() {
        // Two books inserted before launch already fill the Lite limit.
        runBlocking { for (t in listOf("Un", "Deux")) AppDatabase.getDatabase(ctx).libraryDao().insertBook(BookEntity(title = t)) }
        val a = demarrer()
        accueil("CRÉER UN NOUVEAU LIVRE")
        regle.onNode(hasSetTextAction()).performTextReplacement("Trois")
        clic("CRÉER ET CAPTURER")
        regle.onNodeWithText(Lite.MESSAGE_LIVRES).assertExists()
        clic("OK")
        regle.onNodeWithText(Lite.MESSAGE_LIVRES).assertDoesNotExist()
        assertEquals(2, livres().size)
        // A refused creation must not switch into live capture.
        assertFalse(a.isLiveCaptureMode)
    }
}
