package org.belvinex.feedback

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.belvinex.R

/**
 * AudioFeedbackManager - Gère l'audio de fond pendant le scan en continu
 * 
 * Responsabilités :
 * - Jouer l'audio du scanner en boucle
 * - Gérer le fade-out élégant à l'arrêt
 * - Gestion des erreurs MediaPlayer
 */
class AudioFeedbackManager(private val context: Context) {

    private companion object {
        private const val TAG = "AudioFeedback"
        
        // Volume constant pour la boucle scanner
        private const val SCANNER_VOLUME = 0.12f  // ~12% du volume max
        
        // Durée du fade-out en millisecondes
        private const val FADE_OUT_DURATION_MS = 1000L
    }

    private var mediaPlayer: MediaPlayer? = null
    private var isPlaying = false
    private var audioJob: Job? = null
    private var currentVolume = SCANNER_VOLUME

    /**
     * Démarre la boucle audio du scanner
     * 
     * @param volume Volume de lecture (0.0 à 1.0)
     * @param audioPath Chemin du fichier audio (null = utilise la ressource par défaut)
     * @return true si le démarrage a réussi
     */
    fun startScannerLoop(
        volume: Float = SCANNER_VOLUME,
        audioPath: String? = null
    ): Boolean {
        // A second call while playing returns false and leaves the current player untouched.
        if (isPlaying) {
            Log.w(TAG, "Audio déjà en lecture")
            return false
        }

        return try {
            // Any previous player is released before being replaced, so its native resources are
            // not kept.
            mediaPlayer?.release()
            
            mediaPlayer = null
            currentVolume = volume

            val player = MediaPlayer()
            mediaPlayer = player
            player.apply {
                if (audioPath != null) {
                    // Utiliser le fichier spécifié
                    setDataSource(audioPath)
                } else {
                    // Utiliser la ressource par défaut
                    setDataSource(
                        context,
                        Uri.parse("android.resource://${context.packageName}/${R.raw.scanner}")
                    )
                }
                
                // Listeners must assign the field through this@AudioFeedbackManager, because
                // inside apply the name isPlaying resolves to the player's own read-only property.
                isLooping = true
                setVolume(volume, volume)
                prepareAsync()
                
                // Playback starts only when preparation completes. A true return value therefore
                // means preparation was queued, not that sound is audible.
                setOnPreparedListener { mp ->
                    mp.start()
                    this@AudioFeedbackManager.isPlaying = true
                    Log.d(TAG, "Audio scanner démarré (volume: $volume)")
                }
                
                setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "Erreur MediaPlayer: what=$what, extra=$extra")
                    this@AudioFeedbackManager.isPlaying = false
                    // Returning false marks the error unhandled, so MediaPlayer also invokes its
                    // completion listener.
                    false
                }
            }
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "Erreur au démarrage du son", e)
            mediaPlayer?.release()
            mediaPlayer = null
            isPlaying = false
            false
        }
    }

    /**
     * Arrête la lecture audio immédiatement
     */
    fun stopScannerLoop() {
        audioJob?.cancel()
        
        try {
            mediaPlayer?.apply {
                // Here isPlaying is the MediaPlayer's state, not the field, so stop() runs only on
                // a player that is actually playing; reset() also cancels a pending preparation.
                if (isPlaying) {
                    stop()
                }
                reset()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur à l'arrêt du son", e)
        }
        
        isPlaying = false
        Log.d(TAG, "Audio scanner arrêté")
    }

    /**
     * Arrête la lecture avec un fade-out progressif
     * 
     * @param durationMs Durée du fade-out en millisecondes
     */
    fun stopScannerLoopWithFadeOut(durationMs: Long = FADE_OUT_DURATION_MS) {
        audioJob?.cancel()
        
        // Starting a new fade cancels any fade already running.
        audioJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val steps = 10
                val startVolume = currentVolume
                // With 1000 ms there are 10 steps of 100 ms, and volume goes 90 %, 80 % … 0 % of
                // the volume last set. Durations under 10 ms give a step
                // of 0 ms.
                val stepDuration = durationMs / steps
                
                for (i in 1..steps) {
                    val volume = startVolume * (1f - (i / steps.toFloat()))
                    mediaPlayer?.setVolume(volume, volume)
                    delay(stepDuration)
                }
                
                // This ends with a null player, so the next startScannerLoop builds a fresh one.
                stopScannerLoop()
                release()
                
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Erreur pendant fade-out", e)
                stopScannerLoop()
                release()
            }
        }
    }

    /**
     * Modifie le volume en temps réel
     * 
     * @param volume Volume (0.0 à 1.0)
     */
    fun setVolume(volume: Float) {
        val clampedVolume = volume.coerceIn(0f, 1f)
        mediaPlayer?.setVolume(clampedVolume, clampedVolume)
        currentVolume = clampedVolume
        Log.d(TAG, "Volume ajusté à: $clampedVolume")
    }

    /**
     * Vérifie si l'audio est en lecture
     */
    fun isAudioPlaying(): Boolean = isPlaying

    /**
     * Libère les ressources MediaPlayer
     */
    fun release() {
        // The player is stopped while it is still valid, because stopScannerLoop queries its
        // state.
        stopScannerLoop()
        audioJob?.cancel()
        
        try {
            mediaPlayer?.release()
        } catch (e: Exception) {
            Log.e(TAG, "Erreur à la libération de MediaPlayer", e)
        }
        
        // Clearing the reference turns later setVolume, stop and release calls into no-ops.
        mediaPlayer = null
        isPlaying = false
        Log.d(TAG, "Ressources audio libérées")
    }
}
