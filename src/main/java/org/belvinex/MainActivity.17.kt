package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.display.TtsManager

class MainActivity : ComponentActivity() {
    private var rechercheTransfert: Transfert.Recherche? = null
    var ttsManager: TtsManager? = null
    private var reception by mutableStateOf<EtatReception?>(null)
    private enum class EtapeEnvoi { PREPARATION, OUVERT, ENVOI, ENVOYE, FINI, ECHEC }

    enum class EtapeReception { RECHERCHE, CODE, RECEPTION, MISE_EN_PLACE, ECHEC }

    // Texte du bouton de bas d'écran pendant un envoi
    @Composable
    private fun RowScope.texteBoutonEnvoi(envoi: EtatEnvoi) {
        Text(
            if (envoi.etape != EtapeEnvoi.FINI && envoi.etape != EtapeEnvoi.ECHEC) "ANNULER L'ENVOI" else "FERMER",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    private fun recevoirBibliotheque() {
        // Only one reception can run at a time.
        if (reception != null) return
        if (lotEnTraitement) { ttsManager?.speak("Traitement en cours : recevez la bibliothèque quand il sera fini."); return }
        reception = EtatReception(EtapeReception.RECHERCHE)
        ttsManager?.speak("Recherche de l'ancien téléphone. Sur l'ancien téléphone : paramètres, bibliothèque, envoyer à un nouveau téléphone.")
        lifecycleScope.launch {
            val ici = withContext(Dispatchers.IO) { compterLivresLocaux(this@MainActivity) }
            reception = reception?.copy(livresLocaux = ici)
            val ecoute = Transfert.Recherche(applicationContext)
            rechercheTransfert = ecoute
            ecoute.demarrer()
            var dernier: List<Transfert.Source> = emptyList()
            var message = false
            val debut = System.currentTimeMillis()
            try {
                while (reception?.etape == EtapeReception.RECHERCHE) {
                    dernier = withContext(Dispatchers.IO) { chercherSources(ecoute) }
                    // The search step may have been left or cancelled during the IO call;
                    // returning here keeps that newer state from being overwritten, and the
                    // finally block still stops the listener.
                    if (reception?.etape != EtapeReception.RECHERCHE) return@launch
                    // A single source found is chosen without asking; with several, the list is
                    // shown for the user to pick.
                    if (dernier.size == 1) { choisirSource(dernier[0]); return@launch }
                    reception = reception?.copy(liste = dernier)
                    // The hint is given once, and only after 25 s with no phone found, e.g. still
                    // nothing at 26 s.
                    if (!message && dernier.isEmpty() && System.currentTimeMillis() - debut > 25000L) {
                        reception = reception?.copy(message = "Aucun téléphone trouvé. Vérifiez que l'ancien téléphone affiche son code (PARAMÈTRES › Bibliothèque › ENVOYER À UN NOUVEAU TÉLÉPHONE) et que les deux téléphones sont sur le même Wi-Fi.")
                        ttsManager?.speak("Aucun téléphone trouvé. Vérifiez que l'ancien téléphone affiche son code, et que les deux téléphones sont sur le même Wi-Fi.")
                        message = true
                    }
                    delay(1500)
                }
            } finally {
                ecoute.arreter()
                // Clear the field only if no newer search has replaced it in the meantime.
                if (rechercheTransfert === ecoute) rechercheTransfert = null
            }
        }
    }

    private fun choisirSource(source: Transfert.Source) {
        val etat = reception ?: return
        // A source whose versionBase is above 12 is refused.
        if (source.versionBase > 12) {
            reception = etat.copy(etape = EtapeReception.ECHEC, message = "L'ancien téléphone a une version plus récente de BelviNex : mettez d'abord BelviNex à jour sur ce téléphone.")
            ttsManager?.speak("L'ancien téléphone a une version plus récente de BelviNex : mettez d'abord BelviNex à jour sur ce téléphone.")
            return
        }
        reception = etat.copy(etape = EtapeReception.CODE, source = source, code = "", message = "")
        ttsManager?.speak("Téléphone trouvé : ${source.nom}, ${source.livres} livre${if (source.livres > 1) "s" else ""}. Tapez le code affiché sur l'ancien téléphone.")
    }

    private fun touchePave(t: String) {
        val etat = reception ?: return
        if (etat.etape != EtapeReception.CODE) return
        // "<" removes the last character; any other key is appended, and the code is capped at 4
        // characters.
        val code = if (t == "<") etat.code.dropLast(1) else (etat.code + t).take(4)
        reception = etat.copy(code = code, message = if (t == "<") etat.message else "")
        // The download starts as soon as the fourth character is typed.
        if (code.length == 4) telechargerBibliotheque()
    }

}
