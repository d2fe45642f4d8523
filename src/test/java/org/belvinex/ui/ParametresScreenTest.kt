/*
 * Composes ParametresScreen for one book and one (id, name) entry, with callbacks that record into
 * faits. It checks that a setting writes straight to Reglages, that RETIRER reports the entry's
 * id, and that erasing pages waits for a confirmation. Reglages is initialised before composing,
 * and every click scrolls to its control first.
 */
package org.belvinex.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.belvinex.Reglages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParametresScreenTest {
    @get:Rule val regle = createComposeRule()

    // Reglages keeps the first test application's preferences: let the next test start afresh
    @After fun oublierReglages() = Reglages::class.java.getDeclaredField("p").let { it.isAccessible = true; it.set(null, null) }

    @Test fun settingsAreWrittenAndPagesAreErasedOnlyAfterConfirmation() {
        Reglages.init(ApplicationProvider.getApplicationContext())
        val faits = mutableListOf<String>()
        regle.setContent {
            // The lambdas record, in order: écouter, effacer, the removal of an id, and fermer.
            ParametresScreen("Iliade", listOf("j1" to "TV du salon"), { faits += "écouter" },
                { faits += "effacer" }, { faits += "retirer $it" }, { faits += "fermer" })
        }
        regle.onNodeWithText("Automatique", substring = true).performScrollTo().performClick()
        // Choosing Automatique writes autoParDefaut at once, with no separate save step.
        assertTrue(Reglages.autoParDefaut)
        regle.onNodeWithText("RETIRER").performScrollTo().performClick()
        regle.onNodeWithText("EFFACER LES PAGES DE CE LIVRE").performScrollTo().performClick()
        // The first erase click only asks for confirmation, so nothing is recorded yet.
        assertEquals(listOf("retirer j1"), faits)
        regle.onNodeWithText("OUI, EFFACER").performScrollTo().performClick()
        regle.onNodeWithText("FERMER").performScrollTo().performClick()
        // "OUI, EFFACER" records effacer, and FERMER then records fermer.
        assertEquals(listOf("retirer j1", "effacer", "fermer"), faits)
    }
}
