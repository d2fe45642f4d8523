/*
 * Tests MenusTele.pour, which builds the TV menu for a context name from an info string, capture
 * and settings flags, and a list of books. No Android runtime is needed, so this runs as a plain
 * JUnit test. Each button carries a label and an action string, such as a key name prefixed with
 * touche-.
 */
package org.belvinex.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MenusTeleTest {
    private fun menu(ctx: String, info: String = "", capture: Boolean = false, reglages: Boolean = false,
                     livres: List<MenusTele.Livre> = emptyList()) =
        MenusTele.pour(ctx, info, capture, reglages, livres)

    private fun libelles(m: MenusTele.Menu?) = m!!.boutons.map { it.libelle }

    @Test fun eachTvContextGetsItsMenu() {
        // Every name in CONTEXTES yields a menu, while "capture" yields none.
        assertEquals(MenusTele.CONTEXTES, MenusTele.CONTEXTES.filter { menu(it) != null }.toSet())
        assertNull(menu("capture"))
        assertEquals("touche-PROG_GREEN", menu("accueil")!!.boutons.first { it.libelle == "MES LIVRES" }.action)
        // lecture: audio key and the green key follow the context and the capture return
        assertEquals(listOf("ACCUEIL", "OPTIONS", "▶ AUDIO", "DÉFILEMENT OU CLIC", "◀", "PAGE N°", "▶"), libelles(menu("lecture")))
        // capture = true adds the CAPTURE button on the green key.
        val voix = menu("lecture-voix", capture = true)!!
        assertEquals("LECTURE À VOIX HAUTE", voix.titre)
        assertEquals(listOf("■ STOP", "CAPTURE"), voix.boutons.filter { it.action in setOf("touche-SPACE", "touche-PROG_GREEN") }.map { it.libelle })
        // options: the display toggle names the next mode
        assertEquals("AFFICHAGE : INVERSÉ", libelles(menu("lecture", "p. 3 · texte", reglages = true))[1])
        // On the page-number screen, EFFACER sends the DEL key.
        assertEquals("touche-DEL", menu("page-n")!!.boutons.first { it.libelle == "EFFACER" }.action)
        // The settings menu's last button sends the back key.
        assertEquals("touche-BACK", menu("parametres")!!.boutons.last().action)
    }

    @Test fun booksMenuTitleComesFromTheLibraryElseFromTheInfo() {
        val livres = listOf(MenusTele.Livre(4, "Iliade", 12, true), MenusTele.Livre(5, "", 1, false))
        // info has the form "id|title"; with books listed, the title comes from the library and
        // info comes back empty.
        val m = menu("livres", "4|ancien titre", livres = livres)!!
        assertEquals("", m.info)
        // The label is ▼, the title, the page count, and a finished mark.
        assertEquals("▼  Iliade · 12 pages · ✓ terminé", m.boutons[0].libelle)
        assertEquals(MenusTele.LISTE_LIVRES, m.boutons[0].action)
        // With one book listed, the title comes from the info ("Odyssée" for id 9, which is not in
        // the list) and the action is RIEN.
        val seul = menu("livres", "9|Odyssée", livres = livres.take(1))!!.boutons[0]
        assertEquals("Odyssée" to MenusTele.RIEN, seul.libelle to seul.action)
        // A blank title after the bar shows as an ellipsis.
        assertEquals("…", menu("livres", "x| ")!!.boutons[0].libelle)
    }
}
