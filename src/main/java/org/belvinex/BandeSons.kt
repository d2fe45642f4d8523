package org.belvinex

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/** Sons courts de l'application, joués avec ToneGenerator. */
object BandeSons {

    /** Bip d'erreur. */
    fun bipErreur() {
        try {
            val generateur = ToneGenerator(AudioManager.STREAM_MUSIC, 90)
            // The tone lasts 400 ms; releasing at 600 ms lets it finish before the generator is
            // freed.
            generateur.startTone(ToneGenerator.TONE_SUP_ERROR, 400)
            // Libère le générateur une fois le bip terminé
            Handler(Looper.getMainLooper())
                .postDelayed({ generateur.release() }, 600)
        } catch (_: Exception) { /* pas de son : ce n'est jamais grave */ }
    }
}
