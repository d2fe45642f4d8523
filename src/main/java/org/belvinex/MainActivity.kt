package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.belvinex.camera.CaptureEngine
import org.belvinex.display.TtsManager
import org.belvinex.ocr.Chrono

class MainActivity : ComponentActivity() {

    // moteur de capture (nul quand la caméra est fermée)
    var captureEngine: CaptureEngine? = null

    // synthèse vocale des messages de fin de capture
    var ttsManager: TtsManager? = null

    // Folios attendus à la guidée et liste de rattrapage
    private var guidageVue: List<Int>? = null
    private var rattrapageListe: List<Int>? = null


    // --- Affichage et fin du traitement d'un lot ---

    /** Bilan d'un lot de photos. */
    private class BilanLot(
        val photos: Int,           // photos du lot
        val pages: Int,            // pages du lot
        val de: Int?,              // n° de la 1re page du lot
        val a: Int?,               // n° de la dernière page du lot
        val manquantes: List<Int>, // folios manquants
    )

    /** Retour à l'accueil à la fin du lot en cours de traitement. */
    var retourAccueilApresLot by mutableStateOf(false)

    /** Un lot est en traitement tant que le retour à l'accueil est armé. */
    private val lotEnTraitement: Boolean
        get() = retourAccueilApresLot

    /** Dernier bilan de lot. */
    private var bilanLot by mutableStateOf<BilanLot?>(null)

    // --- texte qui dit où en est le lot (utilisé par le voile de traitement)
    private fun libelleTraitement(): String {
        if (!lotEnTraitement) return ""
        // Chrono has not published a state yet; the overlay shows the same wording when etat is
        // null.
        val e = Chrono.etat.value ?: return "Préparation du traitement…"
        // étape de fin de lot : libellé propre
        if (e.finDeLot) return "${e.libelle}…"
        // The step suffix appears only for steps above 0.
        val suite = if (e.etape > 0) " · étape ${e.etape}" else ""
        return "Page ${e.rang}/${e.total}$suite"
    }

    /**
     * Avancement global du lot pour la barre : la page courante compte pour
     * la fraction déjà faite ([Chrono.fraction]), le tout borné entre 0 et 1.
     */
    private fun avancementTraitement(): Float {
        // -1 lies outside the 0..1 range and is returned whenever no batch is in progress or no
        // state exists yet.
        if (!lotEnTraitement) return -1f
        val e = Chrono.etat.value ?: return -1f
        // fin de lot : la barre suit la progression propre de l'étape
        if (e.finDeLot) return e.avancement
        // Worked example: rank 3 of 10 with the current page half done gives (2 + 0.5) / 10 =
        // 0.25. Rank counts from 1, and maxOf keeps a total of 0 from dividing by zero.
        return ((e.rang - 1 + Chrono.fraction()) / maxOf(e.total, 1)).coerceIn(0f, 1f)
    }

    /** Affichage du traitement : voile noir pleine page + indicateur de travail. */
    @Composable
    private fun VoileTraitement() {
        val e = Chrono.etat.collectAsState().value
        // Remembered so the same source survives recomposition. With indication null, the
        // swallowed taps show no ripple.
        val interaction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.75f))
                // avaler les gestes pour que rien ne passe sous le voile
                .clickable(interactionSource = interaction, indication = null) {},
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("TRAITEMENT EN COURS", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text("Patientez : les boutons reviennent à la fin.",
                    modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                    color = Color.LightGray, fontSize = 18.sp)
                if (e != null) {
                    ProgressionTraitement(e)
                } else {
                    Text("Préparation du traitement…", color = Color.Yellow,
                        fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    /** Fin de capture : traite les photos prises, ou ferme la caméra si rien n'est attendu. */
    private fun finDeCapture(): String {
        // With no engine, nothing is touched, not even the previous batch summary.
        val engine = captureEngine ?: return "caméra fermée"
        val pending = engine.capturesEnAttente
        // Oublier le bilan du lot précédent
        engine.oublierBilanLot()
        if (pending == 0) {
            // Saisie auto sans rien à traiter : se désarmer
            if (engine.isAutoCaptureEnabled) engine.setAutoCaptureMode(false)
            // Folio où la guidée reprendra
            val attendu = guidageVue?.firstOrNull()
            // Session de rattrapage : compter les folios toujours absents
            val rattrapage = rattrapageListe
            if (rattrapage != null) {
                // Counts every folio in the catch-up list that no page in pagesList carries. For
                // example, list [4, 7] with only folio 4 present gives 1. A folio listed twice is
                // counted twice.
                val restantes = rattrapage.count { n -> pagesList.none { folioDe(it) == n } }
                // The catch-up session ends here whatever remains, and the early return keeps the
                // guided-capture message from also being spoken.
                rattrapageListe = null
                setGuidageTexte(null)
                desarmerDeclenchementManquantes()
                allerAccueil()
                val message = if (restantes > 0)
                    "Saisie des pages manquantes interrompue : il en reste $restantes."
                else "Fin de capture."
                ttsManager?.speak(message)
                return message
            }
            allerAccueil()
            if (attendu != null) {
                val message = "Capture guidée interrompue. Elle reprendra à la page $attendu."
                ttsManager?.speak(message)
                return message
            }
            // Nothing is spoken when neither a guided nor a catch-up session was active.
            return "Aucune photo en attente"
        }
        // Le retour à l'accueil s'arme au lancement du lot
        retourAccueilApresLot = true
        // The flag is set before the batch starts, so lotEnTraitement is already true when
        // processing publishes its first state.
        engine.processPendingBatch()
        return "Fin de capture : traitement de $pending photo(s)"
    }

}
