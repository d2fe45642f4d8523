package org.belvinex

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import org.belvinex.camera.CaptureEngine
import org.belvinex.display.TtsManager
import org.belvinex.ecran.ServeurEcran
import org.belvinex.ui.ReaderKeyAction

class MainActivity : ComponentActivity() {

    private val KEYCODE_CONTACTOR_BLUE = 0
    private val KEYCODE_CONTACTOR_RED = 0
    private val KEYCODE_CONTACTOR_YELLOW = 0
    private val KEYCODE_CONTACTOR_GREEN = 0

    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    private lateinit var cadences: List<Long>

    internal var captureEngine: CaptureEngine? = null

    internal var ttsManager: TtsManager? = null

    private var lastPedalTriggerAt = 0L

    // Signal sonore d'alerte : un bip long, ou trois bips courts plus forts si insistant.
    internal suspend fun playAlertBeep(insistent: Boolean = false) {
        try {
            // ToneGenerator volume ranges from 0 to 100, so insistent beeps play at full volume.
            val generator = ToneGenerator(AudioManager.STREAM_MUSIC, if (insistent) 100 else 90)
            if (insistent) {
                repeat(3) {
                    generator.startTone(ToneGenerator.TONE_PROP_BEEP2, 150)
                    // 220 ms after each 150 ms tone leaves a 70 ms gap, so the three beeps stay
                    // distinct.
                    delay(220L)
                }
            } else {
                generator.startTone(ToneGenerator.TONE_PROP_BEEP2, 300)
                // Waits for the tone to finish so release() does not cut it short.
                delay(300L)
            }
            generator.release()
        } catch (e: Exception) {
            Log.e("testOCRMainActivity", "Erreur signal sonore d'alerte", e)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val nomChoc = KeyEvent.keyCodeToString(event.keyCode)
            val peripherique = event.device?.name ?: "inconnu"
            Log.i(
                "testOCRMainActivity",
                "touche recue : code=${event.keyCode} ($nomChoc) " +
                    "source=${event.source} peripherique='$peripherique' " +
                    "capture=$isLiveCaptureMode cadrage=$isFramingMode"
            )
        }
        // ESPACE (62), envoye par la pedale, est pris ici, avant les vues.
        if (event.keyCode == KeyEvent.KEYCODE_SPACE) {
            // Ecran de couverture : la pedale ne prend que la photo de couverture.
            if (couvertureEcran != null) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    photoCouverture()
                }
                // Returning true for both down and up keeps SPACE away from the views. Only the
                // first down press takes a photo.
                return true
            }
            // Reprise a l'unite : la pedale ne prend que la photo de reprise.
            if (repriseEcran != null) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    photoReprise()
                }
                return true
            }
            if (isLiveCaptureMode || isFramingMode) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    val now = System.currentTimeMillis()
                    // The 600 ms window is shared through lastPedalTriggerAt with the volume,
                    // headset and remote triggers, so one pedal that sends several keys captures
                    // only once.
                    if (now - lastPedalTriggerAt >= 600L) {
                        lastPedalTriggerAt = now
                        Log.i("testOCRMainActivity", "ESPACE -> capture (intercepté avant les vues)")
                        captureEngine?.onPedalPressed()
                    }
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // pendant un traitement, toutes les touches sauf HOME sont ignorees
        if (lotEnTraitement && keyCode != KeyEvent.KEYCODE_HOME) return true

        // En loupe, les touches de volume reglent le zoom partage.
        if (isMagnifierMode && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Steps of 0.2 kept within 1..4, e.g. 3.9 + 0.2 gives 4.
            sharedZoom = if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                (sharedZoom + 0.2f).coerceAtMost(4f) else (sharedZoom - 0.2f).coerceAtLeast(1f)
            captureEngine?.setZoom(sharedZoom)
            return true
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Auto-repeat from a held key would trigger again, so only the first press counts.
            if (event != null && event.repeatCount > 0) return true

            // Anti-rebond commun a tous les declenchements de pedale.
            val now = System.currentTimeMillis()
            if (now - lastPedalTriggerAt < 600L) return true
            lastPedalTriggerAt = now

            if (couvertureEcran != null) {
                // Ecran de couverture : une photo de couverture, jamais de changement de vue.
                lastPedalTriggerAt = 0L
                photoCouverture()
            } else if (repriseEcran != null) {
                // Reprise a l'unite : une photo de reprise, jamais de changement de vue.
                lastPedalTriggerAt = 0L
                photoReprise()
            } else if (isReadingMode) {
                // Vue de lecture : la pedale tourne les pages.
                val sens = if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 1 else -1
                pageSuivanteVisible(currentPageIdx, sens)?.let {
                    currentPageIdx = it
                    playPageTurnSound()
                }
            } else if (isLiveCaptureMode || isFramingMode) {
                captureEngine?.onPedalPressed()
            }
            return true
        }

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        ) {
            // Cover and retake photos skip the debounce. In other states the key falls through to
            // the reading keys and then to the system.
            if (event != null && event.repeatCount > 0) return true
            if (couvertureEcran != null) {
                // Ecran de couverture : photo de couverture uniquement.
                photoCouverture()
                return true
            } else if (repriseEcran != null) {
                // Reprise a l'unite : photo uniquement.
                photoReprise()
                return true
            } else if (isLiveCaptureMode || isFramingMode) {
                val now = System.currentTimeMillis()
                if (now - lastPedalTriggerAt < 600L) return true
                lastPedalTriggerAt = now
                captureEngine?.onPedalPressed()
                return true
            }
        }

        if (isReadingMode) {
            when (keyCode) {
                KEYCODE_CONTACTOR_RED -> {
                    ttsManager?.stop()
                    setTtsSpeaking(false)
                    isReadingMode = false
                    return true
                }
                KEYCODE_CONTACTOR_YELLOW -> {
                    setReaderPendingKeyAction(ReaderKeyAction.REQUEST_TEXT_MODE)
                    return true
                }
                KEYCODE_CONTACTOR_BLUE -> {
                    setReaderPendingKeyAction(ReaderKeyAction.REQUEST_IMAGE_MODE)
                    return true
                }
                KEYCODE_CONTACTOR_GREEN -> {
                    speakPage(currentPageIdx)
                    return true
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    private var serveurEcran: ServeurEcran? = null

    override fun onResume() {
        super.onResume()
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Checked on every resume, so the request comes back each time the activity returns
            // without the permission.
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Commande recue a distance : executee sur le thread UI, la reponse est attendue au plus 2 s.
    private fun commandeDistante(action: String): String {
        // Runs on the UI thread because it reads and changes view state. If called from the UI
        // thread itself, runOnUiThread runs the task at once, before get() waits.
        val tache = FutureTask {
            // pendant un traitement, seuls l'etat et les changements de vue sont acceptes
            if (lotEnTraitement && action != "etat"
                && !action.startsWith("vue-")) {
                return@FutureTask "Traitement en cours, patientez"
            }
            // changement de vue
            navigationDistante(action)?.let { return@FutureTask it }
            when (action) {
                "cadence+", "cadence-", "cadence" -> return@FutureTask changerCadence(action)
                "page-unique" -> return@FutureTask basculerPageUniqueLoupeAudio()
            }
            // Lecture directe avec un texte deja lu : ces commandes pilotent la lecture.
            if (isDirectReadingMode && directReadingText != null) {
                when (action) {
                    "nouvelle" -> {
                        ttsManager?.stop()
                        libererLectureDirecte()
                        nouvelleCaptureLoupeAudio()
                        return@FutureTask "Nouvelle capture : posez le document"
                    }
                    "capture" -> return@FutureTask if (directReadingStatus == "Lecture…") {
                        ttsManager?.stop()
                        libererLectureDirecte()
                        "Silence"
                    } else if (isDirectReadingBusy) {
                        "Patientez"
                    } else {
                        lireTexteLoupeAudio()
                        "Lecture du texte"
                    }
                    "inverse" -> {
                        loupeAudioInverse = !loupeAudioInverse
                        Reglages.loupeAudioInverse = loupeAudioInverse
                        return@FutureTask if (loupeAudioInverse) "Inversé" else "Positif"
                    }
                }
            }
            // Checked before the camera test, so an unknown command reports itself rather than
            // "caméra fermée".
            if (action !in setOf(
                    "capture", "zoom+", "zoom-", "loupe-zoom", "noir+", "noir-", "inverse",
                    "expo+", "expo-", "torche", "map", "lot", "fin", "auto", "etat"
                )
            ) {
                return@FutureTask "commande inconnue : $action"
            }
            val engine = captureEngine?.takeIf { it.getCameraActive() }
                ?: return@FutureTask "caméra fermée"
            when (action) {
                "loupe-zoom" -> "Zoom ${"%.2f".format(engine.getZoomLevel())}"
                "torche" -> {
                    engine.toggleTorch()
                    if (engine.isTorchOn) "Lampe allumée" else "Lampe éteinte"
                }
                "map" -> {
                    engine.lockCurrentFocus(false)
                    "Mise au point automatique"
                }
                "lot" -> if (guidageTexte != null) {
                    // En capture guidee, le lot ne s'applique pas.
                    "Capture guidée : page par page, chaque photo vérifiée"
                } else {
                    engine.setBatchProcessingEnabled(!engine.isBatchProcessingEnabled)
                    if (engine.isBatchProcessingEnabled) "Capture par lot : photos mises en attente"
                    else "Capture page par page : chaque photo traitée aussitôt"
                }
                "auto" -> {
                    engine.setAutoCaptureMode(!engine.isAutoCaptureEnabled)
                    if (engine.isAutoCaptureEnabled) "Déclenchement automatique" else "Déclenchement manuel"
                }
                "fin" -> if (isLiveCaptureMode || isFramingMode) finDeCapture() else "pas en capture"
                "etat" -> (if (engine.isBatchProcessingEnabled) "Par lot, ${engine.getCapturesEnAttente()} en attente" else "Page par page") +
                    (if (engine.isAutoCaptureEnabled) ", automatique" else "")
                "expo+", "expo-" -> {
                    engine.setExposure(engine.getCurrentExposure() + if (action == "expo+") 1 else -1)
                    "Exposition ${engine.getCurrentExposure()}"
                }
                "noir+", "noir-" -> {
                    if (!isMagnifierMode) "pas en loupe"
                    else {
                        // Steps of 8 kept within 0..200, e.g. 196 + 8 gives 200 and 4 - 8 gives 0.
                        loupeNoir = (loupeNoir + if (action == "noir+") 8 else -8)
                            .coerceIn(0, 200)
                        // Memorise aussitot dans les reglages.
                        Reglages.loupePointNoir = loupeNoir
                        ouvrirReglageLoupe("noir")
                        "Point noir $loupeNoir"
                    }
                }
                "zoom+", "zoom-" -> {
                    // Plafond du zoom : 6 en loupe, 5 sinon.
                    val z = (engine.getZoomLevel() + if (action == "zoom+") 0.25f else -0.25f)
                        .coerceIn(1f, if (isMagnifierMode) 6f else 5f)
                    engine.setZoom(z)
                    // en loupe, le zoom partage suit
                    if (isMagnifierMode) sharedZoom = z
                    "Zoom ${"%.2f".format(z)}"
                }
                "capture" -> when {
                    couvertureEcran != null -> photoCouverture()
                    repriseEcran != null -> photoReprise()
                    isDirectReadingMode -> {
                        if (isDirectReadingBusy) {
                            "Lecture déjà en cours"
                        } else if (directReadingText != null) {
                            lireTexteLoupeAudio()
                            "Lecture du texte"
                        } else {
                            performDirectReading()
                            "Lecture de la page"
                        }
                    }
                    (isLiveCaptureMode || isFramingMode) -> {
                        val now = System.currentTimeMillis()
                        // Same 600 ms window as the pedal, so a remote capture right after a pedal
                        // press is refused.
                        if (now - lastPedalTriggerAt < 600L) {
                            "capture déjà en cours"
                        } else {
                            lastPedalTriggerAt = now
                            engine.onPedalPressed()
                            "Capture"
                        }
                    }
                    else -> "pas en capture"
                }
                "inverse" -> if (isMagnifierMode) {
                    loupeInverse = !loupeInverse
                    Reglages.loupeInverse = loupeInverse
                    if (loupeInverse) "Inversé" else "Positif"
                } else if (isDirectReadingMode) {
                    loupeAudioInverse = !loupeAudioInverse
                    Reglages.loupeAudioInverse = loupeAudioInverse
                    if (loupeAudioInverse) "Inversé" else "Positif"
                } else {
                    "pas en loupe"
                }
                else -> "commande inconnue : $action"
            }
        }
        runOnUiThread(tache)
        return try {
            // After 2 s, or if the task throws, the caller gets "sans réponse". A task that times
            // out still runs later on the UI thread.
            tache.get(2, TimeUnit.SECONDS)
        } catch (e: Exception) {
            "sans réponse"
        }
    }

    private fun changerCadence(action: String): String {
        // Picks the first cadence at or above the current delay, or the last one if all are
        // shorter. With [500, 1000, 2000] and 1500 ms, idx is 2. "cadence+" stays at 2, "cadence-"
        // goes to 1, and "cadence" wraps to 0. cadences must not be empty.
        val idx = cadences.indexOfFirst { it >= Reglages.delaiStabilisationMs }
            .let { if (it >= 0) it else cadences.size - 1 }
        val nouvel = when (action) {
            "cadence+" -> (idx + 1).coerceAtMost(cadences.size - 1)
            "cadence-" -> (idx - 1).coerceAtLeast(0)
            else -> (idx + 1) % cadences.size
        }
        Reglages.delaiStabilisationMs = cadences[nouvel]
        val message = "Photo automatique après ${libelleCadence(cadences[nouvel])} d'immobilité"
        // annonce par le televiseur s'il la prend, sinon par la synthese vocale du telephone
        if (serveurEcran?.envoyerATele("dire_$message") == true) return message
        ttsManager?.speak(message)
        return message
    }

    private fun libelleCadence(ms: Long): String =
        if (ms % 1000L == 0L) "${ms / 1000} s" else "${ms / 1000},${(ms % 1000L) / 100} s"
}
