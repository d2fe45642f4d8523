package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.camera.CaptureEngine
import org.belvinex.db.AppDatabase
import org.belvinex.display.TtsManager
import org.belvinex.ui.Cliche

class MainActivity : ComponentActivity() {
    var captureEngine: CaptureEngine? = null

    lateinit var db: AppDatabase

    private var lastPedalTriggerAt = 0L

    @Volatile
    var repriseNumero = 0

    var ttsManager: TtsManager? = null

    private var verificationOuverte by mutableStateOf(false)

    private var avisLite by mutableStateOf("")

    enum class EtapeCouverture { PRISE, TRAITEMENT, TITRE }

    private fun ouvrirCouverture(livreId: Int): String {
        if (books.none { it.id == livreId }) return "Livre inconnu"
        val engine = captureEngine ?: return "Caméra indisponible"
        if (repriseEcran != null) return "Recapture en cours"
        ttsManager?.stop()
        ttsSpeaking = false
        // Auto capture is off so that only PHOTO takes the cover shot.
        engine.setAutoCaptureMode(false)
        Reglages.zoomRegle?.let { engine.setZoom(it) }
        Reglages.expositionReglee?.let { engine.setExposure(it) }
        couvertureEcran = CouvertureEcran(
            livreId, EtapeCouverture.PRISE,
            "Posez le livre fermé, couverture dessus, au milieu du support, puis appuyez " +
                "sur PHOTO."
        )
        val annonce =
            "Couverture de « ${titreDuLivre(livreId)} ». Posez le livre fermé, couverture " +
                "dessus, au milieu du support, puis appuyez sur PHOTO."
        ttsManager?.speak(annonce)
        return "Couverture de « ${titreDuLivre(livreId)} »"
    }

    private fun photoCouverture(): String {
        val ecran = couvertureEcran ?: return "Pas de couverture en cours"
        if (ecran.etape != EtapeCouverture.PRISE) return "Photo déjà prise"
        val engine = captureEngine ?: return "Caméra indisponible"
        val now = System.currentTimeMillis()
        // Anti-rebond : un second déclenchement dans les 600 ms est ignoré.
        if (now - lastPedalTriggerAt < 600) return "Photo déjà en cours"
        lastPedalTriggerAt = now
        ttsManager?.stop()
        // Switching to TRAITEMENT before capturing makes any further PHOTO press return "Photo
        // déjà prise" until this shot ends.
        couvertureEcran = CouvertureEcran(
            ecran.livreId,
            EtapeCouverture.TRAITEMENT,
            "Photo prise : recherche du livre et du titre…"
        )
        engine.captureCouverture { bitmap ->
            if (bitmap == null) {
                // A failed capture returns to PRISE with the message spoken, so the user can
                // simply press PHOTO again.
                retourPriseCouverture(ecran.livreId, "La photo a échoué : reprenez-la.")
                return@captureCouverture
            }
            lifecycleScope.launch { photoCouvertureFin(this@MainActivity, ecran, bitmap) }
        }
        return "Photo"
    }

    fun retourPriseCouverture(livreId: Int, message: String) {
        val ecran = couvertureEcran
        // The capture callback can arrive after the user cancelled or moved to another book, so a
        // stale result must not reopen the shot.
        if (ecran == null || ecran.livreId != livreId) return
        couvertureEcran = CouvertureEcran(livreId, EtapeCouverture.PRISE, message)
        ttsManager?.speak(message)
    }

    private fun adopterTitreCouverture(titre: String?): String {
        val ecran = couvertureEcran ?: return "Pas de couverture en cours"
        if (ecran.etape != EtapeCouverture.TITRE) return "Pas de titre à adopter"
        // A null or blank title counts as keeping the current one.
        val titreAdopte = titre?.trim()?.takeIf { it.isNotEmpty() } ?: return garderTitreCouverture()
        // Cleared before the write starts, so a second adoption gets "Pas de couverture en cours".
        couvertureEcran = null
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                adopterTitreIo(this@MainActivity, ecran, titreAdopte)
            }
            // Runs only after the write finishes, so the list shows the new title.
            rafraichirLivres()
        }
        ttsManager?.speak("Titre du livre : $titreAdopte.")
        return "Titre : $titreAdopte"
    }

    private fun garderTitreCouverture(): String {
        val ecran = couvertureEcran ?: return "Pas de couverture en cours"
        // Cancelling is refused while the photo is processed, since the callback still targets
        // this screen.
        if (ecran.etape == EtapeCouverture.TRAITEMENT) return "Traitement en cours, patientez"
        couvertureEcran = null
        val annonce = if (ecran.etape == EtapeCouverture.TITRE) {
            "Titre conservé : ${titreDuLivre(ecran.livreId)}."
        } else {
            "Couverture annulée."
        }
        ttsManager?.speak(annonce)
        // The returned text drops the final period, e.g. "Couverture annulée." gives "Couverture
        // annulée".
        return annonce.trimEnd('.')
    }

    private fun reprendrePhotoCouverture(): String {
        val ecran = couvertureEcran ?: return "Pas de couverture en cours"
        if (ecran.etape != EtapeCouverture.TITRE) return "Pas de photo à reprendre"
        couvertureEcran = CouvertureEcran(
            ecran.livreId, EtapeCouverture.PRISE,
            "Posez le livre fermé, couverture dessus, au milieu du support, puis appuyez " +
                "sur PHOTO."
        )
        ttsManager?.speak("Nouvelle photo de la couverture.")
        return "Nouvelle photo"
    }

    suspend fun rafraichirLivres() {
        val tous = withContext(Dispatchers.IO) { db.libraryDao().getAllBooks() }
        books = tous
        val courant = activeBook
        if (courant != null) {
            // Points activeBook at the fresh row; if the book is gone, the old value stays.
            tous.firstOrNull { it.id == courant.id }?.let { activeBook = it }
        }
    }

    private var clichesOuverts by mutableStateOf(false)

    private var clichesDouteuses by mutableStateOf(false)

    private var clichesVersion by mutableIntStateOf(0)

    private fun montrerAvisLite(message: String) {
        avisLite = message
        ttsManager?.speak(message)
    }

    /** Supprime le cliché, puis recharge les pages du livre et annonce la suppression. */
    private fun supprimerCliche(cliche: Cliche) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                supprimerClicheIo(cliche, this@MainActivity)
            }
            // With no open book, the pages are reloaded for the cliché's own book.
            val bookId = activeBook?.id ?: cliche.capture.bookId
            pagesList = withContext(Dispatchers.IO) {
                pagesApresSuppression(this@MainActivity, bookId)
            }
            // Keeps the index in range: 3 pages left and index 5 gives 2; no pages gives 0.
            currentPageIdx = currentPageIdx.coerceIn(0, (pagesList.size - 1).coerceAtLeast(0))
            // Bumping both counters makes the views that read them redraw; @Volatile lets other
            // threads see the new number.
            repriseNumero++
            clichesVersion++
            ttsManager?.speak(
                "Cliché supprimé" +
                    if (cliche.pages.isEmpty()) {
                        ""
                    } else {
                        " avec ${cliche.pages.size} page${if (cliche.pages.size > 1) "s" else ""}"
                    } + "."
            )
        }
    }

    private class DemandeBornes(val livreId: Int, val pourCapture: Boolean)

    private var demandeBornes by mutableStateOf<DemandeBornes?>(null)
}
