/*
 * Checks EcranSansFil mirroring the reading screen onto an external presentation display. A view
 * sent before any display exists is replayed once one is added, later views update the same
 * presentation, and removing the display fires surDeconnexion and clears actif. textes walks the
 * presentation's view tree and collects the visible texts that the assertions search.
 */
package org.belvinex.ecran

import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.belvinex.db.PageEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class EcranSansFilTest {
    /**
     * Recursive: a TextView adds its text only when VISIBLE, a group joins its children's texts in
     * order, and any other view adds nothing.
     */
    private fun textes(v: View): List<String> = when (v) {
        is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { textes(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun theReadingPageGoesToAPresentationDisplay() {
        val activite = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var deconnecte = false
        // demarrer starts watching displays; with none attached, actif stays false.
        val ecran = EcranSansFil(activite).apply { surDeconnexion = { deconnecte = true }; demarrer() }
        assertFalse(ecran.actif)
        val page = PageEntity(captureId = 1, bookId = 1, detectedPageNum = 11, confirmedPageNum = 12,
            side = "GAUCHE", headerText = "", bodyText = "Il était une fois", footerText = "", confidence = 1f)
        // la vue envoyée avant le branchement est rejouée sur l'écran
        ecran.maj(EcranSansFil.Vue("lecture", "Contes", page, 0, true, true, 2.3f, -336.6f, emptyList(), -1, 0f))

        // un écran externe (type 2, Display.TYPE_EXTERNAL) qui accepte les présentations
        val tele = ShadowDisplayManager.addDisplay("w960dp-h540dp", 2)
        val ecrans = activite.getSystemService(DisplayManager::class.java)!!
        shadowOf(ecrans.getDisplay(tele)).setFlags(Display.FLAG_PRESENTATION)
        // The display is added and flagged first; idling the looper then lets EcranSansFil react
        // and show its presentation.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ecran.actif)
        // The presentation is the latest dialog shown and is bound to the added display.
        val presentation = ShadowDialog.getLatestDialog() as PresentationLecture
        assertEquals(tele, presentation.display.displayId)
        val racine = presentation.window!!.decorView
        // The header uses confirmedPageNum 12 rather than the detected 11.
        assertTrue("Contes · page 12" in textes(racine))
        assertTrue(textes(racine).any { it.contains("Il était une fois") })
        // la page tourne pendant que le 20e mot est surligné, avant que son défilement ne soit fait
        ecran.maj(EcranSansFil.Vue("lecture", "Contes", page.copy(id = 2, bodyText = "mot ".repeat(30)), 0, true, true, 2.3f, -336.6f, emptyList(), 20, 0f))
        ecran.maj(EcranSansFil.Vue("lecture", "Contes", page, 0, true, true, 2.3f, -336.6f, emptyList(), -1, 0f))
        // Both updates are sent before the looper runs, so the page with the highlighted word is
        // already replaced when its scroll would run. The original page's text must still be
        // shown.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(textes(racine).any { it.contains("Il était une fois") })

        ecran.maj(EcranSansFil.Vue("accueil", "Contes", null, 0, true, true, 2.3f, -336.6f, emptyList(), -1, 0f))
        // No idle is needed here: in accueil mode with no page, the title in guillemets shows
        // right after maj.
        assertTrue(textes(racine).any { it.contains("« Contes »") })

        ShadowDisplayManager.removeDisplay(tele)
        shadowOf(Looper.getMainLooper()).idle()
        // Removing the display fires surDeconnexion and clears actif.
        assertTrue(deconnecte)
        assertFalse(ecran.actif)
    }
}
