package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.display.TtsManager

class MainActivity : ComponentActivity() {

    /**
     * Stays false unless set elsewhere, and then the offer is never made.
     */
    private var premierLancement: Boolean = false

    var ttsManager: TtsManager? = null

    /** Proposée une fois, dès le premier lancement. */
    private var propositionReception: Boolean by mutableStateOf(false)

    /** Déroulement de la réception, affiché à l'utilisateur. */
    private enum class EtapeReception { RECHERCHE, CODE, RECEPTION, MISE_EN_PLACE, ECHEC }

    private fun proposerReception() {
        // The flag is saved before the background check runs, so the offer is made at most once.
        // It is not made again even when the check returns non-zero or the activity goes away
        // first.
        if (!premierLancement || Reglages.receptionProposee) return
        Reglages.receptionProposee = true
        lifecycleScope.launch {
            // Appel sur un fil de fond : il ne doit pas figer l'écran.
            val ici = withContext(Dispatchers.IO) { ici(this@MainActivity) }
            // The dialog and the spoken prompt appear only when the check returns exactly 0.
            if (ici == 0) {
                propositionReception = true
                // With no TtsManager the dialog still shows, but nothing is spoken.
                ttsManager?.speak(
                    "Vous changez de téléphone ? BelviNex peut copier ici, par le Wi-Fi, les livres de l'ancien téléphone."
                )
            }
        }
    }

    @Composable private fun DialogueProposition() {
        // Dismissing, going back and cancelling only hide the dialog. Since receptionProposee is
        // already saved, it does not come back.
        Dialog(onDismissRequest = { propositionReception = false }) {
            Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(0.dp)) {
                AppBar("← RETOUR") { propositionReception = false }
                Text("Vous changez de téléphone ?", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(12.dp))

                Text(
                    "Sur l'ancien téléphone, connectez-vous d'abord à NOTRE hotspot Wi-Fi (demandez le nom au fabricant). " +
                        "Ici, BelviNex se connecte au même Wi-Fi et copie la bibliothèque et la progression (format compressé). " +
                        "Les deux téléphones restent sur ce même hotspot — aucune donnée ne va sur Internet. " +
                        "N'utilisez PAS le hotspot de l'ancien téléphone ici : il perdrait sa connexion et le transfert s'arrêterait.",
                    fontSize = 18.sp,
                    modifier = Modifier.padding(12.dp)
                )
                FooterButton("ANNULER") { propositionReception = false }
            }
        }
    }
}
