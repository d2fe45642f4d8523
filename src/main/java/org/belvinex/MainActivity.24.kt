package org.belvinex

import android.media.AudioAttributes
import android.media.SoundPool
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.belvinex.camera.CaptureEngine
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager
import org.belvinex.ecran.ServeurEcran
import org.belvinex.ocr.PagesDouteuses

// This file shows part 27 of 34 of the MainActivity class. This part holds the click and
// callback handlers that the screens call, plus the sound pool setup and playback.
// Members used here but declared in other parts:
//   private fun setReadingMode(enabled: Boolean)
//   private fun setFramingMode(enabled: Boolean)
//   private fun setLiveCaptureMode(enabled: Boolean)
//   private fun setMagnifierMode(enabled: Boolean)
//   private fun setParametresMode(enabled: Boolean)
//   private fun setLivreMenu(enabled: Boolean)
//   private fun setDirectReadingMode(enabled: Boolean)
//   private fun photoReprise(): String
//   private fun forcerReprise(): String
//   private fun annulerReprise(): String
//   private fun recapturerCliche(cliche: Cliche)
//   private fun photoCouverture(): String
//   private fun adopterTitreCouverture(titre: String): String
//   private fun garderTitreCouverture(): String
//   private fun reprendrePhotoCouverture(): String
//   private fun setVerificationOuverte(enabled: Boolean)
//   private fun setAvisLite(s: String?)
//   private fun setClichesOuverts(enabled: Boolean)
//   private fun supprimerCliche(cliche: Cliche)
//   private fun ajouterPageBlanche(ecrite: PageEntity, num: Int)
//   private fun validerPages(list: List<PageEntity>)
//   fun setCurrentPageIdx(i: Int)
//   val pagesList: List<PageEntity>
//   private fun setTelecommandeOuverte(enabled: Boolean)
//   fun setFramingWarningMessage(s: String?)
//   var framingDriftBitmap: Bitmap?
//   private fun setDialogueNom(enabled: Boolean)
//   private fun proposerReception()
//   private fun setLectureDepuisCapture(enabled: Boolean)
//   private fun setLectureDepuisCliche(id: Int?)
//   private fun setClicheARouvrir(id: Int?)
//   private fun setClicheSuivant(id: Int?)
//   private fun continuerLecture()
//   private fun appliquerReglagesCapture()
class MainActivity : ComponentActivity() {
    private var captureEngine: CaptureEngine? = null
    private var ttsManager: TtsManager? = null

    // Son de tournage de page
    private var soundPool: SoundPool? = null
    private var pageTurnSoundId: Int = 0

    // Serveur de l'écran d'affichage
    private var serveurEcran: ServeurEcran? = null

    private fun fermerAppairage() {
        // Does nothing when there is no screen server or no pairing.
        serveurEcran?.appairage?.fermer()
    }

    private fun retirerAppareil(appareil: String) {
        serveurEcran?.appairage?.retirer(appareil)
    }

    // Applique la voix choisie (ou celle des réglages si vide) et la fait entendre
    private fun essayerVoix(nom: String) {
        // An empty name falls back to the voice stored in the settings.
        ttsManager?.appliquerVoix(nom.ifEmpty { Reglages.voix })
        ttsManager?.speak("Bonjour, je suis la voix qui vous lira vos livres.")
        // The voice is applied first. Settings are saved only when the requested name differs from
        // Reglages.voix at that point.
        if (nom != Reglages.voix) {
            lifecycleScope.launch {
                Reglages.enregistrer(applicationContext)
            }
        }
    }

    private fun demarrerCapture() {
        // Capture settings are applied before the live capture screen starts.
        appliquerReglagesCapture()
        setLiveCaptureMode(true)
    }

    private fun demarrerLectureDirecte() {
        // The camera is adjusted before the direct reading screen shows.
        captureEngine?.lockCurrentFocus(false)
        captureEngine?.setExposure(-2)
        setDirectReadingMode(true)
    }

    @Composable
    private fun AvisLite(message: String) {
        Column(
            modifier = Modifier
                .background(Color.Black)
                .border(2.dp, Telecommande.JAUNE)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                "BELVINEX LITE",
                color = Telecommande.JAUNE,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Text(message, color = Color.White, fontSize = 20.sp)
            Button(
                onClick = { setAvisLite(null) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Telecommande.VERT,
                    contentColor = Color.White
                )
            ) {
                Text("OK")
            }
        }
    }

    private fun fermerCliches() {
        setClichesOuverts(false)
        // The cliché to reopen is cleared with the screen, so a later opening starts fresh.
        setClicheARouvrir(null)
    }

    // Ouvre la lecture sur la page issue du cliché, si elle est dans la liste
    private fun lirePageDepuisCliche(p: PageEntity) {
        // Pages are matched by id rather than by reference. If the page is not in pagesList,
        // nothing changes and the clichés stay open.
        val idx = pagesList.indexOfFirst { it.id == p.id }
        if (idx >= 0) {
            // The clichés screen closes and the source cliché is recorded before reading mode
            // turns on.
            setClichesOuverts(false)
            setLectureDepuisCapture(false)
            setLectureDepuisCliche(p.captureId)
            setCurrentPageIdx(idx)
            setReadingMode(true)
        }
    }

    private fun changerNumeroPage(p: PageEntity, num: Int) {
        // The renumbering runs in the activity's lifecycle scope and is cancelled if the activity
        // is destroyed.
        lifecycleScope.launch {
            renumeroterPage(p, num)
        }
    }

    private fun basculerPageBlanche(p: PageEntity) {
        // The current blank state is read before launching, so the coroutine writes its opposite
        // and each call toggles it.
        val blancheDeclaree = PagesDouteuses.blancheDeclaree(p)
        lifecycleScope.launch {
            declarerBlanche(p, !blancheDeclaree)
        }
    }

    private fun envoyerOrdre(ordre: String) {
        serveurEcran?.envoyerATele(ordre)
    }

    private fun fermerVerification() {
        setVerificationOuverte(false)
        proposerReception()
    }

    private fun direTexte(texte: String) {
        ttsManager?.speak(texte)
    }

    // Abandonne l'image de dérive et repasse en mode cadrage
    private fun recadrer() {
        // The bitmap is recycled before its reference is dropped, so no later code can draw a
        // recycled bitmap.
        framingDriftBitmap?.recycle()
        framingDriftBitmap = null
        setFramingWarningMessage(null)
        // Live capture is left before framing mode is entered.
        setLiveCaptureMode(false)
        setFramingMode(true)
    }

    private fun ignorerDerive() {
        framingDriftBitmap?.recycle()
        framingDriftBitmap = null
        setFramingWarningMessage(null)
    }

    private fun initSoundPool() {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // With a single stream, a new page-turn sound can cut off one still playing instead of
        // overlapping it.
        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(attrs)
            .build()
        // The pool loads the sound asynchronously. A play call made before loading completes
        // produces no sound. If the pool is null, the id stays 0.
        pageTurnSoundId = soundPool?.load(this, R.raw.page_turn, 1) ?: 0
    }

    private fun playPageTurnSound() {
        // Plays once at full volume on both channels, at normal speed and lowest priority.
        soundPool?.play(pageTurnSoundId, 1f, 1f, 0, 0, 1f)
    }

}
