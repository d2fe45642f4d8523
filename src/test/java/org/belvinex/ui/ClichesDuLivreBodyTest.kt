/*
 * Composes ClichesDuLivreBody for one view of book 1 (capture 7), holding a numbered left page and
 * an unnumbered right page. It checks the path from the view's card to the page-number editor,
 * then to deleting the view. The view list sits in remembered state, and the callbacks only record
 * into faits, so the assertions see which requests the body made and in what order.
 */
package org.belvinex.ui

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.belvinex.db.CaptureEntity
import org.belvinex.db.PageEntity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClichesDuLivreBodyTest {
    @get:Rule val regle = createComposeRule()

    /**
     * Only detectedPageNum is set; confirmedPageNum stays null, so the editor works from detected
     * numbers.
     */
    private fun page(id: Int, num: Int?, side: String) = PageEntity(id = id, captureId = 7, bookId = 1,
        detectedPageNum = num, confirmedPageNum = null, side = side, headerText = "", bodyText = "texte",
        footerText = "", confidence = 1f)

    @Test fun aPageIsNumberedThenTheClicheDeleted() {
        val pages = listOf(page(1, 12, "GAUCHE"), page(2, null, "DROITE"))
        val cliche = Cliche(CaptureEntity(7, 1, "/absent.jpg", 1, "TRAITE"), pages)
        val faits = mutableListOf<String>()
        regle.setContent {
            // The arguments are positional; the recording lambdas are the view deletion, which
            // receives the Cliche, and the number setter, which receives the page and the number.
            ClichesDuLivreBody(false, null, rememberLazyGridState(), emptySet(), {}, rememberCoroutineScope(), {},
                remember { mutableStateOf(listOf(cliche)) }, remember { mutableStateOf(null) },
                remember { mutableStateOf(false) }, remember { mutableStateOf(false) }, pages,
                { _, _ -> }, {}, {}, { faits += "supprimer ${it.capture.id}" },
                { p, n -> faits += "page ${p.id} = $n" }, {}, {}, emptyMap())
        }
        // The card is labelled by its only number, 12, and clicking it leaves the grid.
        regle.onNodeWithText("p. 12").performClick()
        // "Droite : ?" labels the unnumbered right page and opens its editor.
        regle.onNodeWithText("Droite : ?").performClick()
        // the editor proposes the number that follows the left page
        regle.onNodeWithText("13").assertTextEquals("Droite", "13")
        // Validating sends "page 2 = 13" to the number callback.
        regle.onNodeWithText("VALIDER").performClick()
        // Deleting takes two clicks; each control is scrolled into view first.
        regle.onNodeWithText("SUPPRIMER").performScrollTo().performClick()
        regle.onNodeWithText("CONFIRMER LA SUPPRESSION").performScrollTo().performClick()
        // Exactly one number was set and one view deleted, in that order.
        assertEquals(listOf("page 2 = 13", "supprimer 7"), faits)
        regle.onNodeWithText("LISTE").assertDoesNotExist()   // back to the grid
    }
}
