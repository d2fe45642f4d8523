package org.belvinex.ecran

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import org.belvinex.db.PageEntity

/**
 * Sortie vers un second écran de présentation, par exemple une
 * télévision vue par Android comme écran supplémentaire.
 *
 * Le premier écran de présentation disponible reçoit une
 * PresentationLecture ; elle est ouverte ou fermée au gré des écrans
 * ajoutés, retirés ou modifiés.
 */
class EcranSansFil(private val activite: Activity) {
    /**
     * Callbacks of the display listener are delivered on this main-thread handler, so verifier
     * always runs on the main thread.
     */
    private val gestionnaire = activite.getSystemService(Context.DISPLAY_SERVICE)
        as DisplayManager
    private val principal = Handler(Looper.getMainLooper())
    private var presentation: PresentationLecture? = null
    private var derniere: Vue? = null

    /** Ce que le lecteur veut montrer. */
    data class Vue(
        val ecran: String,
        val livre: String,
        val page: PageEntity?,
        val index: Int,
        val texte: Boolean,
        val inverse: Boolean,
        val gain: Float,
        val pointNoir: Float,
        val surlignes: List<Int>,
        val motTexte: Int,
        val defilement: Float,
    )

    private val ecouteur = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(id: Int) = verifier()
        override fun onDisplayRemoved(id: Int) = verifier()
        override fun onDisplayChanged(id: Int) = verifier()
    }

    val actif: Boolean get() = presentation != null

    /** Appelé si l'écran disparaît alors qu'une sortie sans fil était
     *  en cours. */
    var surDeconnexion: (() -> Unit)? = null

    fun demarrer() {
        gestionnaire.registerDisplayListener(ecouteur, principal)
        // Checks once right away, so a display that is already connected is used without waiting
        // for a display event.
        verifier()
    }

    fun arreter() {
        gestionnaire.unregisterDisplayListener(ecouteur)
        fermer()
    }

    /** Met à jour ce qui est projeté. La vue est gardée pour un écran
     *  branché plus tard. */
    fun maj(v: Vue) {
        derniere = v
        presentation?.maj(v)
    }

    private fun verifier() {
        val disponible = gestionnaire
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .firstOrNull()
        val avant = presentation
        if (disponible == null) {
            // The callback fires only if a presentation was open. It runs before fermer, so actif
            // is still true inside it.
            if (avant != null) surDeconnexion?.invoke()
            fermer()
            return
        }
        // déjà branché sur le bon écran : rien à refaire
        if (avant?.display?.displayId == disponible.displayId) return
        fermer()
        // If the display refuses, presentation stays null and actif is false; the next display
        // event tries again.
        try {
            val p = PresentationLecture(activite, disponible)
            p.show()
            presentation = p
            Log.i(TAG, "écran sans fil : ${disponible.name} " +
                "${disponible.mode.physicalWidth}×${disponible.mode.physicalHeight}")
            // The last view is replayed, so a newly connected display shows the current page at
            // once.
            derniere?.let { p.maj(it) }
        } catch (e: WindowManager.InvalidDisplayException) {
            // l'écran n'accepte pas la présentation
            Log.w(TAG, "écran sans fil refusé : ${e.message}")
        }
    }

    private fun fermer() {
        presentation?.let {
            // Exceptions from dismiss are ignored so that presentation is always reset to null.
            try { it.dismiss() } catch (e: Exception) {}
        }
        presentation = null
    }

    companion object { private const val TAG = "EcranSansFil" }
}
