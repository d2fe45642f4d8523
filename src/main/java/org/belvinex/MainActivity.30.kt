package org.belvinex

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.belvinex.camera.CaptureEngine
import org.belvinex.db.AppDatabase
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager
import org.belvinex.ecran.EcranSansFil
import org.belvinex.ecran.ServeurEcran

class MainActivity : ComponentActivity() {

    private var captureEngine: CaptureEngine? = null
    private var ttsManager: TtsManager? = null
    private var serveurEcran: ServeurEcran? = null

    private var ecranSansFil: EcranSansFil? = null

    private lateinit var db: AppDatabase

    /**
     * Returns null when no page carries a number, so an empty or unnumbered capture yields no
     * summary.
     */
    private fun bilanCapture(): BilanCapture? {
        val numero: (PageEntity) -> Int? = { p -> p.numeroPage }
        val numeros = pagesList.mapNotNull(numero).toSortedSet()
        if (numeros.isEmpty()) return null
        val premiere = numeros.first()
        val derniere = numeros.last()
        // Gaps inside the range only; pages 3, 4 and 6 give the range 3..6 with one missing page
        // (5).
        val manquantes = (premiere..derniere).count { it !in numeros }
        // Ordre de prise : deux faces par capture, la droite après la gauche
        val dernierePrise = pagesList.filter { numero(it) != null }
            .maxByOrNull { it.captureId * 2 + if (it.side == "DROITE") 1 else 0 }
        // Capture 7 left ranks 14 and right ranks 15, so the right face of the newest capture
        // wins. Its page is reported only when it differs from the highest page.
        val derniereLue = dernierePrise?.let(numero)
        val suffixeManquantes = if (manquantes > 0) " · $manquantes manquante(s)" else ""
        val suffixeDerniere = if (derniereLue != null && derniereLue != derniere)
            "\nDernière photo : page $derniereLue" else ""
        val texte = "Saisie de la page $premiere à la page $derniere$suffixeManquantes$suffixeDerniere"
        val voixManquantes = if (manquantes > 0)
            ", $manquantes page${if (manquantes > 1) "s" else ""} manquante${if (manquantes <= 1) "" else "s"}" else ""
        val voixDerniere = if (derniereLue != null && derniereLue != derniere)
            ". Dernière photo : page $derniereLue" else ""
        // One past the highest page, even when pages are missing.
        val suivante = derniere + 1
        val voix = "Capture saisie de la page $premiere à la page $derniere$voixManquantes$voixDerniere" +
            ". Ouvrez le livre à la page $suivante."
        return BilanCapture(texte, voix)
    }

    private fun appliquerReglagesCapture() {
        val engine = captureEngine ?: return
        Reglages.zoomRegle?.let { engine.setZoom(it) }
        Reglages.expositionReglee?.let { engine.setExposure(it) }
        engine.setBatchProcessingEnabled(Reglages.lotParDefaut)
        engine.setAutoCaptureMode(Reglages.autoParDefaut)
        // The shared values come from the engine after the settings above, not from Reglages.
        sharedZoom = engine.zoomLevel
        sharedExpo = engine.currentExposure
        sharedFocusLocked = engine.isFocusLocked
    }

    fun memoriserPageLue() {
        val livre = activeBook ?: return
        val page = pagesList.getOrNull(currentPageIdx) ?: return
        // Same page already stored: no database write.
        if (livre.derniereLecturePageId == page.id) return
        // The in-memory book is updated at once; the database write follows on the IO dispatcher.
        activeBook = livre.copy(derniereLecturePageId = page.id)
        lifecycleScope.launch(Dispatchers.IO) {
            // Relit le livre en base pour ne mettre à jour que la dernière page lue
            val enBase = db.libraryDao().getBookById(livre.id) ?: return@launch
            // Copies the stored row rather than livre, so other fields changed in the database
            // since are kept.
            db.libraryDao().updateBook(enBase.copy(derniereLecturePageId = page.id))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        serveurEcran?.arreter()
        ecranSansFil?.arreter()
        captureEngine?.closeCamera()
        captureEngine?.stopBackgroundThread()
        ttsManager?.release()
    }

    fun desarmerDeclenchementManquantes() {}

    private data class AffichageLecture(val texte: Boolean, val inverse: Boolean, val gain: Float, val pointNoir: Float, val surlignes: List<Int>)

    private class BilanCapture(val texte: String, val voix: String)

    private class BilanLot(val photos: Int, val pages: Int, val de: Int?, val a: Int?, val manquantes: List<Int>)

    class CouvertureEcran(
        val livreId: Int,
        val etape: EtapeCouverture,
        val message: String,
        val titreLu: String? = null,
        val chemin: String? = null
    )

    class DemandeCloture(val livreId: Int, val titre: String, val bornes: String, val manquantes: List<Int>, val megaOctets: Int)

    private class DemandeBornes(val livreId: Int, val pourCapture: Boolean)

    enum class EtapeCouverture {
        PRISE,
        TRAITEMENT,
        TITRE
    }
}
