package org.belvinex.feedback

import android.content.Context

/**
 * AudioFeedbackBuilder - Builder DSL pour configurer l'audio
 * 
 * Usage :
 * ```kotlin
 * val audio = AudioFeedbackBuilder(context)
 *     .volume(0.15f)
 *     .audioPath("/path/to/custom/sound.mp3")
 *     .build()
 * ```
 */
class AudioFeedbackBuilder(private val context: Context) {

    private var volume: Float = 0.5f
    private var audioPath: String? = null
    private var fadeOutDuration: Long = 1000L

    /**
     * Définit le volume (0.0 à 1.0)
     */
    fun volume(v: Float) = apply {
        // Out-of-range values are clamped rather than rejected, e.g. 1.5f becomes 1.0f and -0.2f
        // becomes 0f.
        volume = v.coerceIn(0f, 1f)
    }

    /**
     * Définit le chemin du fichier audio personnalisé
     */
    fun audioPath(path: String) = apply {
        // The path is not checked here. A bad path only fails later, inside build(), when the
        // player reads it.
        audioPath = path
    }

    /**
     * Définit la durée du fade-out en millisecondes
     */
    fun fadeOutDuration(ms: Long) = apply {
        fadeOutDuration = ms
    }

    /**
     * Construit et retourne une AudioFeedbackManager configurée
     */
    fun build(): AudioFeedbackManager {
        val manager = AudioFeedbackManager(context)
        // build() starts playback itself, so the returned manager is already preparing. The
        // builder's volume (0.5f unless set) always replaces the manager's SCANNER_VOLUME default.
        if (audioPath != null) {
            manager.startScannerLoop(volume, audioPath)
        } else {
            manager.startScannerLoop(volume)
        }
        return manager
    }
}
