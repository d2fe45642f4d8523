/*
 * Exercises TtsManager on Robolectric's TextToSpeech shadow. A speak before the engine is ready
 * still ends the caller's wait. After a French init, long text is split into chunks with
 * abbreviations expanded and one word range reported per chunk, a next page preloaded during
 * reading is spoken in full, and speakAfter speaks its two messages in order. attendre advances
 * the main looper by 400 ms so queued work runs.
 */
package org.belvinex.display

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Locale
import org.belvinex.Reglages
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class TtsManagerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun attendre() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    @Test fun frenchTextIsSpokenInChunksWithWordRangesThenDone() {
        Reglages.init(ctx)
        val tts = TtsManager(ctx)
        var fini = 0
        // moteur pas prêt : rien n'est dit, mais l'attente de l'appelant se termine
        tts.speak("Bonjour") { fini++ }
        attendre()
        assertEquals(1, fini)

        // The engine is taken from the shadow's last instance. Its init is only fired here, so the
        // first speak met an engine that was not ready.
        val moteur = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val ombre = shadowOf(moteur)
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        ombre.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale.FRENCH, ombre.currentLanguage)
        // le moteur signale le premier mot de chaque morceau avant de le finir
        val ecoute = ombre.utteranceProgressListener
        moteur.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) = ecoute.onStart(id)
            // Each done is preceded by a word range 0..5, so every chunk yields one onMot call
            // carrying its first five characters.
            override fun onDone(id: String) { ecoute.onRangeStart(id, 0, 5, 0); ecoute.onDone(id) }
            @Deprecated("") override fun onError(id: String) = ecoute.onError(id)
        })
        val mots = mutableListOf<String>()
        // The 200 repeats add about 3600 characters after the first sentence, and the assertions
        // below expect exactly two chunks.
        val texte = "M. Dupont lit.\n\n" + "Phrase numéro un. ".repeat(200)
        tts.speak(texte, onMot = { t, debut, fin -> mots += t.substring(debut, fin) }) { fini++ }
        attendre()
        val dits = ombre.spokenTextList
        assertEquals(2, dits.size)
        // The chunk reads "Monsieur" for "M.", and the blank line between paragraphs has become a
        // single space.
        assertEquals("Monsieur Dupont lit. Phrase numéro", dits[0].take(34))
        // The first range cuts "Monsi" from the expanded text, and the second matches the start of
        // the second chunk.
        assertEquals(listOf("Monsi", dits[1].take(5)), mots)
        assertEquals(2, fini)

        // la page suivante, préchargée pendant la lecture, est lue en entier, ses deux morceaux
        val suivante = "Deuxième page. ".repeat(250)
        var suivanteFinie = 0
        // The next page is requested from the first page's completion callback and preloaded while
        // the first page is being read.
        tts.speak(texte) { tts.speak(suivante) { suivanteFinie++ } }
        tts.precharger(suivante)
        attendre()
        // Both chunks of the next page are spoken, not only one of them, and its completion fires
        // once.
        assertEquals(2, ombre.spokenTextList.count { it.startsWith("Deuxième page.") })
        assertEquals(1, suivanteFinie)

        tts.speakAfter("Cadrage perdu.", "Lecture reprise.")
        attendre()
        assertEquals(listOf("Cadrage perdu.", "Lecture reprise."), ombre.spokenTextList.takeLast(2))
    }
}
