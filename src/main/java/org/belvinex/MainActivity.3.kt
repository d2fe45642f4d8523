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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

    private var repriseEcran by mutableStateOf<RepriseEcran?>(null)

    private var loupeAudioInverse by mutableStateOf(false)

    /**
     * Readable from outside the activity but set only inside it. Being Compose state, changing it
     * recomposes the screens that read it.
     */
    var loupeAudioPageUnique by mutableStateOf(false)
        private set

    private class RepriseEcran(
        val folio: Int?,
        val message: String,
        val traitement: Boolean,
        val forcable: Boolean = false
    )

    /**
     * de and a may be null when no page range was captured.
     */
    private class BilanLot(
        val photos: Int,
        val pages: Int,
        val de: Int?,
        val a: Int?,
        val manquantes: List<Int>
    )

    /**
     * Dialogue de bilan d'une capture : nombre de photos et de pages obtenues,
     * plage saisie et pages manquantes, avec la saisie des manquantes ou la fin du bilan.
     */
    @Composable
    private fun DialogueBilanLot(lot: BilanLot) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Color.Black)
                .border(2.dp, Color.White)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "BILAN DE LA CAPTURE",
                fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Telecommande.JAUNE
            )
            // The range line appears only when both bounds are known. If either is null, nothing
            // is appended.
            val plage = if (lot.de != null && lot.a != null)
                "\nLivre saisi de la page ${lot.de} à la page ${lot.a}" else ""
            // A count is plural only above 1, so both 0 and 1 stay singular, as in French.
            Text(
                "${lot.photos} photo${if (lot.photos > 1) "s" else ""} " +
                        "· ${lot.pages} page${if (lot.pages > 1) "s" else ""} obtenue" +
                        "${if (lot.pages > 1) "s" else ""}$plage",
                fontSize = 18.sp, color = Color.White
            )
            // Only the first 20 missing pages are listed, with "…" added after them when there are
            // more. With 25 missing, the count still reads 25 but just 20 numbers are shown.
            Text(
                if (lot.manquantes.isEmpty()) "Aucune page manquante."
                else "Il manque ${lot.manquantes.size} page" +
                        "${if (lot.manquantes.size > 1) "s" else ""} : " +
                        "${lot.manquantes.take(20).joinToString(", ")}" +
                        (if (lot.manquantes.size > 20) "…" else "") + ".",
                fontSize = 18.sp,
                color = if (lot.manquantes.isEmpty()) Color.White else Color(0xFFFF8C00),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This button is shown only when pages are missing. Otherwise the read button,
                // with weight 1, takes the whole row.
                if (lot.manquantes.isNotEmpty()) {
                    Button(
                        onClick = { saisirManquantes() },
                        modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Telecommande.VERT, contentColor = Color.White
                        )
                    ) {
                        // Singulier quand une seule page manque.
                        Text(
                            "SAISIR LES ${lot.manquantes.size} PAGES MANQUANTES"
                                .replace("LES 1 PAGES MANQUANTES", "LA PAGE MANQUANTE"),
                            fontSize = 17.sp, fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // This button is always shown, so the summary can be closed even when pages are
                // missing.
                Button(
                    onClick = { terminerBilan() },
                    modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Telecommande.ROUGE, contentColor = Color.White
                    )
                ) {
                    Text(
                        "LIRE LE LIVRE", fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
