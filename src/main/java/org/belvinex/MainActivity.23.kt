package org.belvinex

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.belvinex.camera.CaptureEngine
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager
import org.belvinex.ecran.Appairage
import org.belvinex.ecran.ServeurEcran
import org.belvinex.ocr.BatchProcessor
import org.belvinex.ui.LectureOCRTheme

class MainActivity : ComponentActivity() {

    private var captureEngine: CaptureEngine? = null
    private var ttsManager: TtsManager? = null

    /**
     * These fields are volatile so that values written here are seen by other threads reading the
     * state.
     */
    @Volatile private var loupeAudioJpeg: ByteArray? = null
    /** Numéro de l'image de la loupe audio, transmis au compagnon. */
    @Volatile private var loupeAudioNumero: Int = 0
    /** Aperçu de la loupe audio, dans lequel le cadre de la page est calculé. */
    private var apercuLoupeAudio: IntSize = IntSize.Zero
    /** Numéro de reprise, transmis au compagnon. */
    @Volatile private var repriseNumero: Int = 0

    /**
     * Serveur de l'écran sans fil. Tant que des clients vidéo sont
     * connectés, les images de la capture leur sont publiées et les
     * messages de la capture ne sont pas dits sur le téléphone.
     */
    private var serveurEcran: ServeurEcran? = null

    /**
     * The compagnon sees the resume as forcible only while it is forcable and not processing.
     */
    private class RepriseEcran(
        val folio: Int?,
        val message: String,
        val traitement: Boolean,
        val forcable: Boolean = false,
    )

    /** État présenté au compagnon de l'écran sans fil. */
    private fun etatEcran(): ServeurEcran.Etat {
        /**
         * Default contrast 1.84 with white threshold 51 gives 1.84 × 255 / 204 ≈ 2.3. Clamping the
         * threshold to 240 keeps the divisor at 15 or more, so the multiplier never exceeds 17
         * times the contrast level.
         */
        val livre = activeBook
        // Conversion du seuil de blanc (0–255) en multiplicateur de contraste.
        val contraste = (livre?.contrastLevel ?: 1.84f) *
            (255f / (255f - (livre?.whiteThreshold ?: 51f).coerceIn(0f, 240f)))
        /**
         * With no book, the value after the contrast is 51 + 255 − 2.52 × 255 ≈ −336.6.
         */
        return ServeurEcran.Etat(
            livre?.title ?: "",
            pagesList,
            currentPageIdx,
            isReadingMode,
            contraste,
            (livre?.whiteThreshold ?: 51f) + 255f -
                (livre?.sharpnessLevel ?: 2.52f) * 255f,
            captureEngine?.cameraActive == true,
            captureEngine?.annonceDecor ?: "",
            captureEngine?.numeroAnnonceDecor ?: 0,
            Reglages.ecranLecture.name,
            Reglages.lectureMuette,
            ecranCourant(),
            Reglages.menuTele.name,
            if (Reglages.masquerPagesVides)
                pagesList.indices.filter { Reglages.pageMasquee(pagesList[it].bodyText) } else emptyList(),
            Reglages.boutonMiseAuPoint,
            Reglages.derniereAction,
            books.map { it.id to it.title },
            livre?.id ?: -1,
            Reglages.afficherReglageContraste,
            loupeInverse,
            loupeNoir,
            loupeAudioInverse,
            repriseEcran?.message ?: "",
            repriseNumero,
            repriseEcran?.let { it.forcable && !it.traitement } == true,
            books.mapNotNull { l ->
                l.couverturePath?.let { l.id to it }
            }.toMap(),
            couvertureEcran?.let { e ->
                ServeurEcran.EtatCouverture(
                    e.etape.name.lowercase(),
                    e.message,
                    e.titreLu ?: "",
                    titreDuLivre(e.livreId),
                    e.livreId,
                )
            },
            books.filter { it.termine }.map { it.id }.toSet(),
            // Le texte de guidage n'est transmis qu'en capture en direct.
            if (isLiveCaptureMode) guidageTexte?.let {
                // The detail is appended after " · " only when it is non-empty. Otherwise the
                // guidance text goes alone.
                if (guidageDetail.isNotEmpty()) "$it · $guidageDetail" else it
            } ?: "" else "",
            lectureDepuisCapture && isReadingMode,
            Reglages.voix,
            Reglages.chiffresTele,
            libelleTraitement(),
            avancementTraitement(),
            // Loupe audio : le numéro n'est transmis qu'en lecture directe,
            // avec un texte et une image disponibles.
            if (isDirectReadingMode && directReadingText != null && loupeAudioJpeg != null)
                loupeAudioNumero else 0,
            directReadingText?.let { t ->
                listOf(t.gauche, t.droite).filter { it.isNotBlank() }.joinToString("\n\n")
            } ?: "",
            loupeAudioJpeg,
            isDirectReadingMode && loupeAudioPageUnique,
            // Cadre de la page dans l'aperçu, au format « gauche,haut,droite,bas ».
            if (isDirectReadingMode && loupeAudioPageUnique) {
                // An empty string is sent when no frame can be computed from the preview size.
                val c = cadrePagePhoto(apercuLoupeAudio, 4, 3)
                if (c != null)
                    "${c.left},${c.top},${c.right},${c.bottom}"
                else ""
            } else ""
        )
    }

    /** Commande reçue d'un appareil relié. */
    private fun commandeRecue(action: String): String = commandeDistante(action)

    /** Annonce vocale d'un appareil nouvellement relié. */
    private fun annoncerAppareilRelie(a: Appairage.Appareil) {
        // Speech is posted to the UI thread, so this can be called from any thread.
        runOnUiThread {
            ttsManager?.speak(
                if (a.type == "commande") "Télécommande reliée."
                else "Téléviseur relié."
            )
        }
    }

    private fun annoncerEcranDeconnecte() {
        ttsManager?.speak("Écran sans fil déconnecté.")
    }

    /**
     * This is false when no server exists.
     */
    private fun videoDiffusee(): Boolean =
        (serveurEcran?.clientsVideo ?: 0) > 0

    private fun publierImageEcran(jpeg: ByteArray) {
        serveurEcran?.publierImage(jpeg)
    }

    /** Les messages de la capture ne sont dits que sans client vidéo. */
    private fun annoncerMessageCapture(message: String) {
        // Without a server the client count is 0, so messages are spoken.
        if ((serveurEcran?.clientsVideo ?: 0) == 0) {
            ttsManager?.speak(message)
        }
    }

    private fun pageCapturee(engine: CaptureEngine, page: PageEntity) {
        lastCapturedPage = page
        showFlash = true
        playPageTurnSound()
        // Without an active book, the captured page's own book is refreshed.
        val livreId = activeBook?.id ?: page.bookId
        (engine as LifecycleOwner).lifecycleScope.launch {
            rafraichirPages(livreId)
        }
    }

    private fun pagesEnDouble(discardedPages: List<PageEntity>, auto: Boolean) {
        // Pages with no confirmed number are left out. Numbers are deduplicated and sorted, so
        // [12, 5, 12] reads "Page 5, 12".
        val numeros = discardedPages.mapNotNull { it.confirmedPageNum }.distinct().sorted()
        // If no discarded page has a number, a generic message is shown.
        duplicateBannerMessage = if (numeros.isNotEmpty())
            "Page ${numeros.joinToString(", ")} en double : la prise la plus lisible est gardée."
        else "Page en double : la prise la plus lisible est gardée."
        duplicateBannerPages = discardedPages
        duplicateBannerWasAuto = auto
    }

    private fun echecCapture(auto: Boolean) {
        failureMessage = "Échec de la capture : aucune page détectée — reprenez la photo."
        failureFlashColor = Color.Red
        failureWasAuto = auto
        guidageApresResultat()
    }

    private fun annoncerTraitementEnCours() {
        ttsManager?.speak("Traitement en cours, patientez.")
    }

    private fun annoncerMemePage() {
        ttsManager?.speak("Même page.")
    }

    private fun limiteVuesAtteinte() {
        montrerAvisLite(Lite.MESSAGE_VUES)
    }

    private fun pagesTraitees(pages: List<PageEntity>) {
        lirePagesTraitees(pages)
    }

    /** Guidage après une photo, seulement en capture en direct hors reprise et couverture. */
    private fun photoPrise() {
        if (guidageTexte != null && isLiveCaptureMode && repriseEcran == null
            && couvertureEcran == null) {
            guidageApresPhoto()
        }
    }

    private fun repriseTerminee(resultat: BatchProcessor.ResultatReprise) {
        finReprise(resultat)
    }

    private fun traitementTermine(engine: CaptureEngine) {
        val livreId = activeBook?.id
        // Without an active book, nothing is refreshed.
        if (livreId != null) {
            (engine as LifecycleOwner).lifecycleScope.launch {
                rafraichirPages(livreId)
            }
        }
    }

    private fun pagesARevoir(reasons: List<*>, auto: Boolean) {
        // Only the number of reasons counts. Their content is ignored.
        pagesToReviewCount = pagesToReviewCount + reasons.size
    }

    /** Décadrage détecté : l'image est gardée pour l'avertissement, sauf en mode automatique. */
    private fun cadrageSuspect(bitmap: Bitmap, auto: Boolean) {
        // Ownership of the bitmap passes here. In automatic mode it is recycled at once. Otherwise
        // the previous warning bitmap is recycled before being replaced, so only one is ever held.
        if (auto) {
            bitmap.recycle()
        } else {
            framingDriftBitmap?.recycle()
            framingDriftBitmap = bitmap
            framingWarningMessage = "Cadrage suspect : décadrage détecté avant capture."
            framingWarningWasAuto = auto
        }
    }

    @Composable
    private fun EcranRacine(contenu: @Composable () -> Unit) {
        LectureOCRTheme {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                contenu()
            }
        }
    }

}
