package org.belvinex

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

class MainActivity : ComponentActivity() {

    /** Les étapes de la réception d'une bibliothèque. */
    enum class EtapeReception {
        RECHERCHE, CODE, RECEPTION, MISE_EN_PLACE, ECHEC
    }

    @Composable
    private fun EcranReception(reception: EtatReception) {
        // Holds the activity so the click lambdas can pass it to applique.
        val activite = this
        // Intercepts the system back press while this screen is composed, so back does not leave
        // the screen directly.
        BackHandler { enPlace { demanderQuitterTransfert() } }
        val progression = remember { mutableStateOf(0f) }
        // Keyed on the step, so collection starts on entering RECEPTION and is cancelled on any
        // other step. The remembered value is not reset when collection stops, so it keeps the
        // last fraction received.
        LaunchedEffect(reception.etape) {
            // La barre suit la progression tant que dure la réception.
            if (reception.etape == EtapeReception.RECEPTION) {
                // This only emits again when reception.progression is read from Compose snapshot
                // state. A plain field would be read once and never update.
                snapshotFlow { reception.progression }.collect { progression.value = it }
            }
        }
        val orange = Color(0xFFFF8C00)
        val bien = Telecommande.VERT
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                // Absorbe les touchers hors des boutons.
                .clickable(enabled = true) { }
                .padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "RECEVOIR LA BIBLIOTHÈQUE D'UN AUTRE TÉLÉPHONE",
                        color = Telecommande.JAUNE,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                    when (reception.etape) {
                        EtapeReception.RECHERCHE -> {
                            Text(
                                "Sur l'ancien téléphone : BelviNex › PARAMÈTRES › Bibliothèque › ENVOYER À UN NOUVEAU TÉLÉPHONE. Les deux téléphones sur le même Wi-Fi.",
                                color = Color.White,
                                fontSize = 18.sp
                            )
                            // Until at least one source has been found, only the searching text is
                            // shown.
                            if (reception.sources.isEmpty()) {
                                Text(
                                    "Recherche de l'ancien téléphone…",
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            } else {
                                Text(
                                    "Plusieurs téléphones envoient leur bibliothèque : choisir le bon.",
                                    color = Color.White,
                                    fontSize = 18.sp
                                )
                                // Shows one button per source, and each sends its own candidate.
                                // The IP is shown next to the name so two phones with the same
                                // name can be told apart.
                                for (candidat in reception.sources) Button(
                                    onClick = {
                                        applique(
                                            activite,
                                            Transfert.EvenementReception.ChoisirSource(candidat)
                                        )
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 60.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color.White,
                                        contentColor = Color.Black
                                    )
                                ) {
                                    Text(
                                        "${candidat.nom}   (${candidat.ip})",
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }

                        EtapeReception.CODE, EtapeReception.RECEPTION -> {
                            // If no source is set in CODE or RECEPTION, this block shows nothing
                            // for the step; only the message and the button remain.
                            reception.source?.let { source ->
                                Text(
                                    "Ancien téléphone : ${source.nom}",
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // Adds the plural "s" only above one, so 0 and 1 both stay
                                // singular.
                                val accord = { n: Int -> if (n > 1) "s" else "" }
                                // Uses decimal megabytes with French formatting and no decimals.
                                // For example, 12 400 000 bytes shows as "12 Mo".
                                val mo = String.format(Locale.FRANCE, "%.0f Mo", source.taille / 1e6)
                                Text(
                                    "${source.livres} livre${accord(source.livres)}, ${source.pages} page${accord(source.pages)} · $mo",
                                    color = Color.Gray,
                                    fontSize = 15.sp
                                )
                                if (reception.etape == EtapeReception.CODE) {
                                    Text(
                                        "Code affiché sur l'ancien téléphone :",
                                        color = Color.White,
                                        fontSize = 18.sp
                                    )
                                    // Pads the typed code to four places with underscores, then
                                    // spaces the characters out. For example, "27" shows as "2 7 _
                                    // _". A code of four or more characters gets no padding,
                                    // because drop returns an empty string.
                                    Text(
                                        (reception.code + "____".drop(reception.code.length)).toList()
                                            .joinToString(" "),
                                        color = Telecommande.JAUNE,
                                        fontSize = 56.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // The replacement warning only appears when this phone already
                                    // holds pages.
                                    if (reception.pagesIci > 0) Text(
                                        "Les ${reception.pagesIci} pages déjà sur ce téléphone seront remplacées.",
                                        color = orange,
                                        fontSize = 16.sp
                                    )
                                } else {
                                    // Assumes progression is a fraction from 0 to 1. toInt
                                    // truncates, so 0.999 shows "99 %" and only 1.0 shows "100 %".
                                    Text(
                                        "Réception en cours : ${(progression.value * 100f).toInt()} %",
                                        color = Color.White,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    LinearProgressIndicator(
                                        progress = progression.value,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(10.dp),
                                        color = bien
                                    )
                                }
                            }
                        }

                        EtapeReception.MISE_EN_PLACE -> Text(
                            "Mise en place de la bibliothèque…",
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )

                        // Nothing is drawn for the step itself. The failure is carried by the
                        // message and the button below.
                        EtapeReception.ECHEC -> {}
                    }
                    // The message is shown under every step, including ECHEC, whenever it is not
                    // empty.
                    if (reception.message.isNotEmpty()) Text(
                        reception.message,
                        color = orange,
                        fontSize = 18.sp
                    )
                    // No button is shown during MISE_EN_PLACE. On ECHEC, the same Abandonner event
                    // backs the green "FERMER" button.
                    if (reception.etape != EtapeReception.MISE_EN_PLACE) Button(
                        onClick = { applique(activite, Transfert.EvenementReception.Abandonner) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 60.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (reception.etape == EtapeReception.ECHEC) Telecommande.VERT else Telecommande.ROUGE,
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            if (reception.etape == EtapeReception.ECHEC) "FERMER" else "ABANDONNER",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // The keypad only appears while the code is being entered. With weights 1 and 0.8,
                // it takes about 44 % of the row. On other steps, the left column fills the whole
                // width.
                if (reception.etape == EtapeReception.CODE) Column(
                    modifier = Modifier
                        .weight(0.8f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The empty string in the last row is a placeholder. It keeps three equal
                    // columns so "0" sits under "8".
                    for (rangee in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("<", "0", ""))) Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        for (touche2 in rangee) {
                            if (touche2.isEmpty()) {
                                // Takes the same weight as a key, so the row's width is split the
                                // same way as the rows above.
                                Spacer(Modifier.weight(1f));continue
                            }
                            Button(
                                onClick = {
                                    applique(
                                        activite,
                                        Transfert.EvenementReception.Toucher(touche2)
                                    )
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (touche2 == "<") Telecommande.GRIS else Color.White,
                                    contentColor = if (touche2 == "<") Color.White else Color.Black
                                )
                            ) {
                                Text(
                                    touche2,
                                    fontSize = 26.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }
    }

}
