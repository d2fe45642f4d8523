package org.belvinex.display

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import org.belvinex.Reglages
import org.belvinex.ocr.CorrecteurLexique
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

class TtsManager(private val context: Context) : TextToSpeech.OnInitListener {
    private var moteur: String? = moteurPrefere(context)
    private var tts: TextToSpeech? = TextToSpeech(context, this, moteur)
    private var isReady = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private var currentCleanText: String = ""
    private var onMotCallback: ((String, Int, Int) -> Unit)? = null
    private var onDoneCallback: (() -> Unit)? = null
    private var currentUtteranceId: String? = null

    // Découpage pour la lecture continue des gros textes : chaque morceau garde
    // l'offset de ses caractères dans le texte d'origine, pour que le surlignage
    // (onRangeStart) reste exact sur tout le document.
    private var morceaux: List<Pair<Int, String>> = emptyList()
    private var numeroMorceau = 0
    /**
     * This is written on the main thread and read on the engine's callback thread.
     */
    @Volatile
    private var decalageMorceau = 0
    private var baseId = ""

    // Volume de la page (0..1), transmis au moteur par parametresVoix().
    private var volumeCourant = 1.0f

    // Texte suivant préchargé : son premier morceau est mis en file derrière la
    // lecture courante, et speak() le reprend s'il reçoit le même texte.
    private class Suite(val texte: String, val base: String, val morceaux: List<Pair<Int, String>>) {
        var enFile = false
    }
    private var suite: Suite? = null
    /**
     * This map is read from the engine's callback thread while the main thread writes it.
     */
    private val decalages = ConcurrentHashMap<String, Int>()
    private var enFileJusqua = -1

    // Identifiants signalés en erreur avant de devenir courants : ils sont traités
    // comme terminés dès qu'ils le deviennent.
    private val echoues: MutableSet<String> = Collections.synchronizedSet(HashSet())

    // Prononciation : la notation écrite des titres et appellations n'est pas celle
    // qu'il faut entendre. On substitue donc la forme française à prononcer.
    private val abreviations: List<Pair<Regex, String>> = listOf(
        Regex("(?<!\\p{L})MM\\.(?= \\p{Lu})") to "Messieurs",
        Regex("(?<!\\p{L})M\\.(?= \\p{Lu})") to "Monsieur",
        Regex("(?<!\\p{L})Mmes\\.?(?= \\p{Lu})") to "Mesdames",
        Regex("(?<!\\p{L})Mme\\.?(?= \\p{Lu})") to "Madame",
        Regex("(?<!\\p{L})Mlles\\.?(?= \\p{Lu})") to "Mesdemoiselles",
        Regex("(?<!\\p{L})Mlle\\.?(?= \\p{Lu})") to "Mademoiselle",
        Regex("(?<!\\p{L})Mgr\\.?(?= \\p{Lu})") to "Monseigneur",
        Regex("(?<!\\p{L})Dr\\.?(?= \\p{Lu})") to "Docteur",
        Regex("(?<!\\p{L})Ste-(?=\\p{Lu})") to "Sainte-",
        Regex("(?<!\\p{L})St-(?=\\p{Lu})") to "Saint-",
        Regex(" & ") to " et ",
    )

    private fun prononcer(t: String): String {
        var r = t
        for ((re, f) in abreviations) r = re.replace(r, f)
        return r
    }

    // Découpe un texte trop long en morceaux sans jamais trancher un mot : on coupe
    // de préférence en fin de phrase, à défaut en fin de mot. On renvoie chaque
    // morceau avec son offset dans le texte.
    private fun decouper(t: String, max: Int): List<Pair<Int, String>> {
        val out = ArrayList<Pair<Int, String>>()
        var debut = 0
        while (debut < t.length) {
            var fin = min(t.length, debut + max)
            if (fin < t.length) {
                val fenetre = t.substring(debut, fin)
                val fin_phrase = Regex("[.!?…:;]\\s").findAll(fenetre).lastOrNull()
                // A sentence end is used only if it falls past the first third of the window, so
                // chunks don't come out tiny. With max 3000, a ". " at window index 2400 gives
                // 2402 > 1000 and a cut at debut + 2402. A ". " at index 500 gives 502, so the cut
                // moves to the last space.
                val coupe = if (fin_phrase != null && fin_phrase.range.last + 1 > max / 3)
                    debut + fin_phrase.range.last + 1
                else {
                    // lastIndexOf searches backwards from fin inclusive. If no space lies after
                    // debut, the cut is made exactly at fin.
                    val espace = t.lastIndexOf(' ', fin)
                    if (espace > debut) espace else fin
                }
                fin = coupe
            }
            out.add(debut to t.substring(debut, fin))
            debut = fin
            // Leading spaces are skipped, so each chunk's offset points at its first non-space
            // character.
            while (debut < t.length && t[debut] == ' ') debut++
        }
        return out
    }

    private fun parametresVoix(): Bundle? {
        // The negated test also returns null for NaN. A Bundle is sent only for volumes below 1,
        // and null leaves the engine at its default volume.
        if (!(volumeCourant < 1f)) return null
        val b = Bundle()
        b.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volumeCourant)
        return b
    }

    // Dicte le morceau k en vidant la file du moteur, puis enfile le suivant.
    // Un morceau refusé est traité comme terminé.
    private fun direMorceau(k: Int) {
        val m = morceaux.getOrNull(k) ?: return
        numeroMorceau = k
        decalageMorceau = m.first
        val id = "${baseId}_${k}"
        currentUtteranceId = id
        // A fresh flush discards every queued chunk, so their offsets are dropped. Chunk k counts
        // as queued.
        decalages.clear(); decalages[id] = m.first; enFileJusqua = k
        if (tts?.speak(m.second, TextToSpeech.QUEUE_FLUSH, parametresVoix(), id) == TextToSpeech.ERROR) {
            Log.w("testOCRTtsManager", "morceau $k refusé par le moteur (${m.second.length} car.)")
            notifyDone(id)
        }
        else enfiler(k + 1)
    }

    // Met le morceau k en file derrière celui en cours ; au-delà du dernier,
    // enfile la suite préchargée.
    private fun enfiler(k: Int) {
        if (k >= morceaux.size) { mettreEnFile(); return }
        // This prevents a chunk from being queued twice.
        if (k <= enFileJusqua) return
        val id = "${baseId}_${k}"
        decalages[id] = morceaux[k].first
        if (tts?.speak(morceaux[k].second, TextToSpeech.QUEUE_ADD, parametresVoix(), id) == TextToSpeech.SUCCESS)
            enFileJusqua = k
        else Log.w("testOCRTtsManager",
            "morceau $k refusé en file (${morceaux[k].second.length} car.)")
    }

    // Arrête et libère le flux de silence.
    private val arretGarde = Runnable {
        garde?.let { g ->
            garde = null
            try { g.pause(); g.flush(); g.release() } catch (_: Exception) {}
        }
    }

    // Flux de silence qui garde la sortie audio éveillée entre deux lectures.
    @Volatile
    private var garde: AudioTrack? = null

    // Vrai pendant que le moteur parle.
    val parle: Boolean
        get() = try { tts?.isSpeaking == true } catch (_: Exception) { false }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val langueOk = tts?.setLanguage(Locale.FRENCH)
            if (langueOk == TextToSpeech.LANG_MISSING_DATA || langueOk == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Moteur sans français → repli sur le moteur par défaut.
                if (moteur != null) {
                    Log.w("testOCRTtsManager", "Français absent du moteur $moteur : moteur par défaut")
                    // The second onInit sees moteur == null, so the fallback happens only once.
                    tts?.shutdown(); moteur = null
                    tts = TextToSpeech(context, this)
                    return
                }
                Log.e("testOCRTtsManager", "Langue française non supportée")
                return
            }
            Log.i("testOCRTtsManager", "Voix : moteur ${moteur ?: "par défaut"}")
            isReady = true
            appliquerVoix(Reglages.voix)
            tts?.setPitch(1.0f)
            tts?.setSpeechRate(0.9f) // Un peu plus posé pour la compréhension

            // Écoute la progression de la lecture
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}

                // Les positions reçues sont relatives au morceau : on y ajoute son décalage dans le texte.
                override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
                    // The offset is read on the engine's callback thread before posting. Ids
                    // absent from decalages fall back to the current chunk's offset.
                    val offset = (utteranceId?.let { decalages[it] }) ?: decalageMorceau
                    mainHandler.post {
                        // Ranges from queued chunks that are not yet current, or from a stopped
                        // reading, are dropped.
                        if (utteranceId != null && utteranceId == currentUtteranceId) {
                            onMotCallback?.invoke(currentCleanText, start + offset, end + offset)
                        }
                    }
                }

                override fun onDone(utteranceId: String?) = notifyDone(utteranceId)

                @Suppress("DEPRECATION")
                override fun onError(utteranceId: String?) = notifyDone(utteranceId, true)
                override fun onError(utteranceId: String?, errorCode: Int) = notifyDone(utteranceId, true)
            })
        } else {
            Log.e("testOCRTtsManager", "Initialisation TTS échouée")
        }
    }

    // Fin (ou échec) d'un morceau : passe au suivant, ou prévient l'appelant après le dernier.
    // Un échec sur un morceau qui n'est pas encore courant est retenu dans echoues.
    private fun notifyDone(utteranceId: String?, erreur: Boolean = false) {
        mainHandler.post {
            // An error can arrive for a queued chunk before it becomes current. It is remembered
            // and replayed as a finish when it becomes current.
            if (erreur && utteranceId != null && utteranceId != currentUtteranceId) {
                echoues.add(utteranceId); return@post
            }
            if (utteranceId != null && utteranceId == currentUtteranceId) {
                if (numeroMorceau + 1 < morceaux.size) {
                    val suivant = numeroMorceau + 1
                    // The next chunk is already queued, so it only becomes current here. enfiler
                    // then keeps one chunk queued ahead.
                    if (enFileJusqua >= suivant) {
                        numeroMorceau = suivant
                        decalageMorceau = morceaux[suivant].first
                        currentUtteranceId = "${baseId}_${suivant}"
                        enfiler(numeroMorceau + 1)
                        currentUtteranceId?.let { if (echoues.remove(it)) notifyDone(it) }
                        return@post
                    }
                    // morceau suivant absent de la file : on le dicte
                    direMorceau(suivant)
                    return@post
                }
                val done = onDoneCallback
                // The callback is cleared before it is invoked, so it fires once, and a speak()
                // made from inside it keeps its own callback.
                onDoneCallback = null
                done?.invoke()
            }
        }
    }

    // Prépare le texte suivant ; si la lecture courante a déjà tout mis en file,
    // son premier morceau est enfilé tout de suite.
    fun precharger(text: String) {
        if (!isReady) return
        val t = nettoyer(text)
        if (t.isEmpty()) { suite = null; return }
        // The "_s" suffix keeps these ids distinct from a speak() baseId made in the same
        // millisecond.
        suite = Suite(t, "PageReader_${System.currentTimeMillis()}_s",
            decouper(t, min(3000, TextToSpeech.getMaxSpeechInputLength() - 100)))
        // If the current reading has already queued its last chunk, enfiler will not reach
        // mettreEnFile again, so the next text is queued here.
        if (currentUtteranceId != null && enFileJusqua >= morceaux.size - 1) mettreEnFile()
    }

    // Met en file le premier morceau de la suite préchargée, derrière la lecture courante.
    private fun mettreEnFile() {
        val s = suite ?: return
        if (s.enFile || s.morceaux.isEmpty()) return
        val m0 = s.morceaux.first()
        // The first chunk of the next text starts at offset 0 in its own text.
        decalages["${s.base}_0"] = 0
        s.enFile = tts?.speak(m0.second, TextToSpeech.QUEUE_ADD, parametresVoix(), "${s.base}_0") == TextToSpeech.SUCCESS
    }

    // Normalise le texte : élisions, fins de paragraphe ponctuées, espaces réduits,
    // abréviations développées.
    private fun nettoyer(text: String): String {
        var t = CorrecteurLexique.R_ELISION_ESPACE.replace(text, "$1'")
        // Blank lines mark paragraph breaks with a NUL character.
        t = Regex("[ \\t]*\\n[ \\t]*\\n\\s*").replace(t, "\u0000")
        // A paragraph break with no closing punctuation, followed by a capital, quote or dash,
        // becomes ". " so the engine pauses. For example, "Titre\n\nLe texte" becomes "Titre. Le
        // texte".
        t = Regex("(?<=[^.!?:;…\\u0000\\s])\\s*\\u0000(?=[\\p{Lu}«\"–—-])").replace(t, ". ")
        t = t.replace("\u0000", " ")
        t = Regex("\\s*\\n\\s*").replace(t, " ")
        return prononcer(Regex("\\s+").replace(t, " ").trim())
    }

    fun speak(text: String, onMot: ((String, Int, Int) -> Unit)? = null, volume: Float = 1f, onDone: (() -> Unit)? = null) {
        // Moteur pas prêt : rien n'est dit, mais l'appelant qui attend la fin est libéré.
        if (!isReady) { onDone?.let { mainHandler.post(it) }; return }
        val volumePrecedent = volumeCourant
        volumeCourant = volume
        val t = nettoyer(text)
        val preparee = suite
        suite = null
        // The hot path is taken only for the same cleaned text and an unchanged volume, because
        // the queued first chunk was sent with the previous volume parameters.
        if (preparee != null && preparee.enFile && preparee.texte == t
            && volume == volumePrecedent) {
            // Reprise à chaud : le premier morceau est déjà dans la file.
            reveillerSortie()
            baseId = preparee.base
            onDoneCallback = onDone; onMotCallback = onMot; currentCleanText = t
            morceaux = preparee.morceaux
            numeroMorceau = 0; decalageMorceau = 0; enFileJusqua = 0
            currentUtteranceId = "${baseId}_0"
            // enfile la suite ; si le premier morceau a déjà été signalé en erreur, il est traité comme terminé
            enfiler(1)
            currentUtteranceId?.let { if (echoues.remove(it)) notifyDone(it) }
            return
        }
        baseId = "PageReader_${System.currentTimeMillis()}"
        onDoneCallback = onDone
        onMotCallback = onMot
        currentCleanText = t
        // on garde une marge sous le plafond du moteur.
        val max = min(3000, android.speech.tts.TextToSpeech.getMaxSpeechInputLength() - 100)
        morceaux = decouper(t, max)

        // Si le flux de silence vient de démarrer, on laisse la sortie s'ouvrir
        // 350 ms avant de dicter.
        tts?.stop()
        // Empty text is reported as finished at once. With no chunks, notifyDone goes straight to
        // the done callback.
        if (morceaux.isEmpty()) { currentUtteranceId = baseId; notifyDone(baseId); return }
        // reveillerSortie() clears currentUtteranceId when it creates the track. The delayed start
        // runs only if no later speak() or stop() changed baseId and nothing has started since.
        if (reveillerSortie()) {
            val rec = baseId
            mainHandler.postDelayed({
                if (baseId == rec && currentUtteranceId == null) direMorceau(0)
            }, 350)
        } else direMorceau(0)
    }

    // Dit [text], puis [thenText] une fois le premier terminé.
    fun speakAfter(text: String, thenText: String) = speak(text) { speak(thenText) }

    // Démarre le flux de silence, coupé après 20 s sans nouvelle lecture ;
    // vrai s'il vient d'être créé.
    private fun reveillerSortie(): Boolean {
        mainHandler.removeCallbacks(arretGarde)
        // Every call pushes the 20 s shutdown back.
        mainHandler.postDelayed(arretGarde, 20000)
        if (garde != null) return false  // flux déjà actif
        return try {
            // The buffer is at least 22050 bytes, which is 11025 16-bit samples, or 0.5 s of mono
            // audio at 22050 Hz.
            val taille = maxOf(AudioTrack.getMinBufferSize(22050,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 22050)
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(22050)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(taille)
                .setTransferMode(AudioTrack.MODE_STATIC).build()
            // tampon de silence joué en boucle
            t.write(ShortArray(taille / 2), 0, taille / 2)
            // A loop count of -1 loops forever, until arretGarde stops the track.
            t.setLoopPoints(0, taille / 2, -1)
            t.play()
            garde = t
            currentUtteranceId = null  // lecture pas encore démarrée
            true
        } catch (e: Exception) {
            Log.w("testOCRTtsManager", "flux de silence impossible : ${e.message}")
            false
        }
    }

    // Simple arrêt sans libérer le TTS
    fun stop() {
        // oublie la suite préchargée
        suite = null
        // An empty baseId cancels a pending delayed start. A null current id makes late progress
        // callbacks ignored.
        baseId = ""
        currentUtteranceId = null
        onDoneCallback = null
        onMotCallback = null
        tts?.stop()
    }

    // Libère le TTS
    fun release() {
        mainHandler.removeCallbacks(arretGarde)
        // This runs the shutdown immediately after cancelling its pending copy.
        arretGarde.run()  // coupe et libère le flux de silence
        currentUtteranceId = null
        onDoneCallback = null
        tts?.stop()
        tts?.shutdown()
        tts = null
    }
    /**
     * Voix françaises installées du moteur, hors voix réseau, celles de France
     * d'abord, nommées « Voix 1 (Pays) », « Voix 2 (Pays) »…
     */
    fun voixFrancaises(): List<Pair<String, String>> = try {
        // Sorting on a false-first Boolean puts France voices before the others, then orders by
        // name.
        if (!isReady) emptyList() else tts?.voices?.orEmpty().orEmpty()
            .filter { it.locale.language == "fr" && !it.isNetworkConnectionRequired && "notInstalled" !in it.features.orEmpty() }
            .sortedWith(compareBy({ it.locale.country != "FR" }, { it.name }))
            .mapIndexed { i, v ->
                val pays = when (v.locale.country) { "FR" -> "France"; "CA" -> "Canada"; "CH" -> "Suisse"; "BE" -> "Belgique"; else -> v.locale.country }
                v.name to "Voix ${i + 1} ($pays)"
            }
    } catch (_: Exception) { emptyList() }

    // Le nom de voix vient des réglages : s'il n'est plus trouvé, on retombe sur le français.
    fun appliquerVoix(nom: String) {
        try {
            val v = if (nom.isEmpty()) null else tts?.voices?.orEmpty().orEmpty().find { it.name == nom }
            if (v != null) tts?.voice = v else tts?.setLanguage(Locale.FRENCH)
        } catch (e: Exception) {
            Log.w("testOCRTtsManager", "voix $nom : ${e.message}")
        }
    }

    companion object {
        const val MOTEUR_GOOGLE = "com.google.android.tts"
        // Google TTS si présent et activé, sinon moteur par défaut (null).
        fun moteurPrefere(context: Context): String? = try {
            // getApplicationInfo throws when the package is absent, which yields null and the
            // default engine.
            if (context.packageManager.getApplicationInfo(MOTEUR_GOOGLE, 0).enabled)
                MOTEUR_GOOGLE else null
        } catch (_: Exception) { null }
    }
}
