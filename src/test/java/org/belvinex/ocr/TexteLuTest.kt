/*
 * Checks the text clean-up helpers after Lexique.init loads the word list before each test. Cesure
 * rejoins words split across lines, with or without a hyphen. CorrecteurLexique replaces misread
 * words and leaves known ones alone.
 */
package org.belvinex.ocr

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Coupures de fin de ligne et corrections au lexique (assets/lexique_fr.txt). */
@RunWith(RobolectricTestRunner::class)
class TexteLuTest {
    @Before fun lexique() = Lexique.init(ApplicationProvider.getApplicationContext())

    @Test fun lesCoupuresSontRecolleesAvecOuSansTiret() {
        // The second half of a split word moves up to its first line: "ressant," joins "inté-",
        // and "il." joins "dit-", which keeps its hyphen.
        assertEquals("Il était intéressant,\ndit-il.", Cesure.recollerTexte("Il était inté-\nressant, dit-\nil."))
        // Once the fragment completing the previous line's cut word is taken off, only "dit"
        // remains of the line.
        assertEquals("dit", Cesure.texteLu("ressant, dit", "Il était inté-", null))
    }

    @Test fun leCorrecteurRepareLesMotsMalLus() {
        // "nons" and "rnaison" are replaced, and the space after "l'" is removed.
        assertEquals("Il nous a dit : la maison de l'homme", CorrecteurLexique.corriger("Il nons a dit : la rnaison de l' homme"))
        // A known word stays as read.
        assertEquals("Le coeur", CorrecteurLexique.corriger("Le coeur"))
    }
}
