package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

    // === Recevoir d'un autre téléphone (pont Wi-Fi) ============================
    // Asks whether the user is changing phone: one button receives the library
    // from the other phone, the other dismisses the proposition.
    @Composable
    private fun DialogueProposition(activity: MainActivity) {
        Column(
            Modifier.fillMaxWidth().background(Color.Black).border(2.dp, Color.White).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("VOUS CHANGEZ DE TÉLÉPHONE ?", color = Telecommande.JAUNE, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                "Si BelviNex était installé sur un autre téléphone, ses livres, ses réglages et ses appareils reliés (téléviseur, télécommande) peuvent être copiés ici par le Wi-Fi. Possible aussi plus tard : PARAMÈTRES › Bibliothèque › RECEVOIR D'UN AUTRE TÉLÉPHONE.",
                color = Color.White, fontSize = 17.sp
            )
            // Weight 1 on each button splits the row into equal halves. Top alignment keeps the
            // two buttons level at their top edge when one becomes taller.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both buttons clear the proposition first, and RECEVOIR only then starts the
                // transfer. So a tap on either one turns the proposition off, even if receiving
                // later fails. Each button keeps a 64 dp minimum height and grows if its label
                // wraps.
                Button(
                    onClick = { activity.setPropositionReception(false); activity.recevoirBibliotheque() },
                    modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Telecommande.VERT, contentColor = Color.White)
                ) { Text("RECEVOIR", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                // This button changes only the proposition flag and starts nothing.
                Button(
                    onClick = { activity.setPropositionReception(false) },
                    modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Telecommande.ROUGE, contentColor = Color.White)
                ) { Text("PLUS TARD", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
