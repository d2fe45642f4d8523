/*
 * Opens a screen for installing text-to-speech voice data. If TtsManager.moteurPrefere returns
 * non-null, it tries install intents and then TTS settings; otherwise it tries the store page for
 * MOTEUR_GOOGLE.
 */
package org.belvinex.display

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Ouvre l'écran d'installation des voix de synthèse. Sans moteur Google,
 * ouvre plutôt la fiche du moteur.
 */
object VoixInstallation {

    const val MOTEUR_GOOGLE = "com.google.android.tts"

    /** Un moteur préféré est-il disponible selon TtsManager ? */
    fun moteurGoogle(context: Context): Boolean = TtsManager.moteurPrefere(context) != null

    fun ouvrir(context: Context) {
        // Candidates run from most to least specific.
        val candidats = if (moteurGoogle(context)) {
            listOf(
                Intent("android.speech.tts.engine.INSTALL_TTS_DATA").setPackage(MOTEUR_GOOGLE),
                Intent("android.speech.tts.engine.INSTALL_TTS_DATA"),
                Intent("com.android.settings.TTS_SETTINGS"),
            )
        } else {
            listOf(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$MOTEUR_GOOGLE")),
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$MOTEUR_GOOGLE")
                ),
            )
        }
        // The first activity that starts ends the loop. A failing start, such as no matching
        // activity, falls through to the next candidate, and if all fail nothing happens.
        for (intention in candidats) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen.
                context.startActivity(intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (_: Exception) {
                // essai suivant
            }
        }
    }
}
