/*
 * Shows a modal Compose dialog explaining, in French, how to receive the library and progress from
 * an old phone over a shared Wi-Fi hotspot. The dialog holds no state of its own, and each of its
 * three exit paths only writes false to the activity's propositionReception flag.
 */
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
    @Composable private fun DialogueProposition() {
        // Tapping outside the dialog or pressing back triggers this callback, which clears the
        // same flag as both buttons.
        Dialog(onDismissRequest = { propositionReception = false }) {
            // Zero padding keeps the white column edge to edge so the top bar spans the full
            // width, and each text adds its own 12.dp.
            Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(0.dp)) {
                AppBar("← RETOUR") { propositionReception = false }
                Text("Vous changez de téléphone ?", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(12.dp))

                // Both phones must join a separate hotspot, because using the old phone's own
                // hotspot would cut its connection and stop the transfer.
                Text(
                    "Sur l'ancien téléphone, connectez-vous d'abord à NOTRE hotspot Wi-Fi (demandez le nom au fabricant). " +
                        "Ici, BelviNex se connecte au même Wi-Fi et copie la bibliothèque et la progression (format compressé). " +
                        "Les deux téléphones restent sur ce même hotspot — aucune donnée ne va sur Internet. " +
                        "N'utilisez PAS le hotspot de l'ancien téléphone ici : il perdrait sa connexion et le transfert s'arrêterait.",
                    fontSize = 18.sp,
                    modifier = Modifier.padding(12.dp)
                )
                // Cancel behaves exactly like the return bar.
                FooterButton("ANNULER") { propositionReception = false }
            }
        }
    }
}
