/*
 * Drives BookLibraryScreen with two books, the first already finished, and records every callback
 * in faits so their order can be asserted. The flow covers selecting, reopening, creating a book
 * with a blank title, and deleting after a confirmation dialog. Reglages is initialised before
 * composing.
 */
package org.belvinex.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.belvinex.Reglages
import org.belvinex.db.BookEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookLibraryScreenTest {
    @get:Rule val regle = createComposeRule()

    /**
     * Sets Reglages' private static field p back to null by reflection.
     */
    @After fun oublierReglages() = Reglages::class.java.getDeclaredField("p").let { it.isAccessible = true; it.set(null, null) }

    @Test fun bandButtonsActOnTheSelectedBook() {
        Reglages.init(ApplicationProvider.getApplicationContext())
        val iliade = BookEntity(id = 1, title = "Iliade", termine = true)
        val faits = mutableListOf<String>()
        regle.setContent {
            // The selected id stays 1 because the choose callback only records, so after the click
            // on Odyssée the band still acts on Iliade.
            BookLibraryScreen(listOf(iliade, BookEntity(id = 2, title = "Odyssée")), 1,
                { faits += "choisir ${it.title}" }, { faits += "créer $it" }, { b, t -> faits += "renommer ${b.title} $t" },
                { faits += "supprimer ${it.title}" }, onReopenBook = { faits += "rouvrir ${it.title}" },
                onCloseBook = { faits += "clôturer ${it.title}" }, onClose = {})
        }
        regle.onNodeWithText("Odyssée").performClick()
        regle.onNodeWithText("ROUVRIR").performClick()       // the selected book is finished
        regle.onNodeWithText("NOUVEAU LIVRE").performClick()
        regle.onNodeWithText("CRÉER").performClick()          // a blank title gets the date
        // The first SUPPRIMER is the band button; the dialog then adds a second one, which
        // confirms.
        regle.onAllNodesWithText("SUPPRIMER").onFirst().performClick()
        regle.onNodeWithText("Supprimer « Iliade » ?").assertExists()
        regle.onAllNodesWithText("SUPPRIMER").onLast().performClick()
        assertEquals(listOf("choisir Odyssée", "rouvrir Iliade"), faits.take(2))
        // Only the shape of the dd/MM/yyyy date is checked, since it is the current date.
        assertTrue(faits[2].matches(Regex("créer Livre du \\d\\d/\\d\\d/\\d{4}")))
        assertEquals("supprimer Iliade", faits[3])
    }
}
