package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.display.TtsManager
import org.belvinex.ecran.ServeurEcran

class MainActivity : ComponentActivity() {

    /** Libellé d'une ligne du dialogue de restauration : titre et nombre de pages. */
    fun libelleRestauration(volume: Pair<String, Int>): String {
        val (livre, manquantes) = volume
        val titre = livre.ifBlank { "Sans titre" }
        // Only counts above 1 take the plural: ("", 3) gives "· Sans titre : 3 pages".
        val s = if (manquantes > 1) "s" else ""
        return "· $titre : $manquantes page$s"
    }

    private var serveurEcran: ServeurEcran? = null

    var ttsManager: TtsManager? = null

    private enum class EtapeEnvoi { PREPARATION, OUVERT, ENVOI, ENVOYE, FINI, ECHEC }

    private var envoi by mutableStateOf<EtatEnvoi?>(null)

    /** Archive temporaire de la bibliothèque à envoyer. */
    private val fichierEnvoi: File
        get() = File(cacheDir, "transfert/BelviNex_transfert.zip")

    /** Envoie la bibliothèque à un nouveau téléphone (ancien appareil). */
    private fun envoyerBibliotheque() {
        val serveur = serveurEcran ?: return
        if (lotEnTraitement) {
            ttsManager?.speak("Traitement en cours : envoyez la bibliothèque quand il sera fini.")
            return
        }
        // Only one send at a time: while envoi is set, further requests are ignored.
        if (envoi != null) return
        envoi = EtatEnvoi(EtapeEnvoi.PREPARATION)
        ttsManager?.speak("Préparation de la bibliothèque.")
        lifecycleScope.launch {
            val fichier = fichierEnvoi
            val infos = withContext(Dispatchers.IO) { calculerInfosEnvoi(this@MainActivity, fichier) }
            // Closing during preparation clears envoi, so the archive built meanwhile is deleted
            // and no offer is published.
            if (envoi?.etape != EtapeEnvoi.PREPARATION) {
                fichier.delete() // annulé entre-temps
                return@launch
            }
            if (infos == null) {
                envoi = EtatEnvoi(
                    EtapeEnvoi.ECHEC,
                    message = "La préparation a échoué (place insuffisante sur le téléphone ?)."
                )
                ttsManager?.speak("La préparation de la bibliothèque a échoué.")
                return@launch
            }
            val code = Transfert.nouveauCode()
            // Server events are handled on the UI thread, where envoi is written and speech is
            // started.
            serveur.surTransfert = { ev -> runOnUiThread { evenementEnvoi(ev) } }
            serveur.offre = ServeurEcran.Offre(
                zip = fichier,
                code = code,
                limiteMs = System.currentTimeMillis() + 15 * 60_000L,
                livres = infos.livres.size,
                pages = infos.pages
            )
            envoi = EtatEnvoi(EtapeEnvoi.OUVERT, code = code)
            ttsManager?.speak(
                "Bibliothèque prête. Sur le nouveau téléphone, ouvrez BelviNex, puis " +
                    "paramètres, bibliothèque, recevoir d'un autre téléphone." +
                    " Le code à taper est : ${code.toList().joinToString(", ")}."
            )
        }
    }

    private fun evenementEnvoi(ev: String) {
        // Events arriving after fermerEnvoi cleared envoi are dropped.
        val e = envoi ?: return
        when {
            ev == "envoi" -> {
                envoi = e.copy(etape = EtapeEnvoi.ENVOI, message = "")
                ttsManager?.speak("Envoi en cours.")
            }
            ev == "envoye" -> envoi = e.copy(etape = EtapeEnvoi.ENVOYE, message = "")
            ev == "interrompu" -> {
                // The offer and code stay valid, so the new phone can simply retry.
                envoi = e.copy(
                    etape = EtapeEnvoi.OUVERT,
                    message = "Envoi interrompu : recommencez sur le nouveau téléphone."
                )
                ttsManager?.speak("Envoi interrompu.")
            }
            ev == "code" -> {
                envoi = e.copy(message = "Code faux tapé sur le nouveau téléphone.")
                ttsManager?.speak("Code faux.")
            }
            ev == "ferme" -> {
                fichierEnvoi.delete()
                envoi = EtatEnvoi(
                    EtapeEnvoi.ECHEC,
                    message = "Trois codes faux : envoi arrêté. Recommencez ENVOYER si besoin."
                )
                ttsManager?.speak("Trois codes faux : envoi arrêté.")
            }
            // The text after "fini:" is the receiving phone's name. A blank name falls back to a
            // generic label.
            ev.startsWith("fini:") -> {
                // Bibliothèque partie : le télé et la télécommande quittent l'appareil.
                fichierEnvoi.delete()
                // The identity is given up and all pairings removed before re-announcing.
                Reglages.cederIdentite()
                serveurEcran?.appairage?.toutRetirer()
                serveurEcran?.reannoncer()
                val nom = ev.removePrefix("fini:").ifBlank { "le nouveau téléphone" }
                envoi = EtatEnvoi(EtapeEnvoi.FINI, message = nom)
                ttsManager?.speak(
                    "Bibliothèque transmise." +
                        " Le téléviseur et la télécommande vont se relier au nouveau téléphone." +
                        " Vous pouvez éteindre ce téléphone."
                )
            }
        }
    }

    private fun fermerEnvoi() {
        // The offer is withdrawn before its archive is deleted.
        serveurEcran?.offre = null
        fichierEnvoi.delete()
        envoi = null
    }
}
