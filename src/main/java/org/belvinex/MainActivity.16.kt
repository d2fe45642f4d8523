package org.belvinex

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.delay
import org.belvinex.ecran.ServeurEcran
import java.util.Locale

class MainActivity : ComponentActivity() {
    private var serveurEcran: ServeurEcran? = null

    /**
     * FINI and ECHEC are the end states: the button turns green and reads RETOUR for them, and red
     * ANNULER for every other step.
     */
    private enum class EtapeEnvoi {
        PREPARATION, OUVERT, ENVOI, ENVOYE, FINI, ECHEC
    }

    /**
     * Full-screen view of one send; the text follows envoi.etape, while progress and time left are
     * polled from serveurEcran.
     */
    @Composable
    private fun EcranEnvoi(envoi: EtatEnvoi) {
        // Back does the same as the bottom button, so the system back gesture cannot leave this
        // screen another way.
        BackHandler { retourEcranEnvoi(this@MainActivity) }
        // Read at composition; when there is no offer the book, page and size line is simply left
        // out.
        val offre = serveurEcran?.offre
        var avancement by remember { mutableStateOf(0f) }
        var reste by remember { mutableStateOf(0L) }
        // Keyed on the step, so each step change cancels this loop and starts a fresh one that
        // reads the new envoi.
        LaunchedEffect(envoi.etape) {
            // Polls every 300 ms; writing avancement and reste is what redraws the progress bar
            // and the minutes left.
            while (true) {
                serveurEcran?.offre?.let { o ->
                    avancement =
                        if (o.fichier.length() > 0) o.envoyes.toFloat() / o.fichier.length() else 0f
                    // Clamped so a passed deadline reads as 0 ms, not a negative time.
                    reste = (o.jusqua - System.currentTimeMillis()).coerceAtLeast(0L)
                    // Offer closed with no transfer running: end on a failure message.
                    if ((envoi.etape == EtapeEnvoi.OUVERT || envoi.etape == EtapeEnvoi.ENVOYE) &&
                        !o.ouverte && !o.envoiEnCours
                    ) {
                        // The return below ends this loop at once, so the failure is set only once
                        // even before the restart for ECHEC cancels it.
                        fermerEnvoi()
                        setEnvoi(EtatEnvoi(
                            EtapeEnvoi.ECHEC,
                            message =
                                if (envoi.etape == EtapeEnvoi.OUVERT)
                                    "Délai dépassé : envoi fermé. Recommencez ENVOYER si besoin."
                                else "Envoi fermé. Si le nouveau téléphone n'a pas les livres, recommencez ENVOYER.",
                        ))
                        return@LaunchedEffect
                    }
                }
                delay(300)
            }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable { }
                .padding(20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Scrollable column.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "ENVOI À UN NOUVEAU TÉLÉPHONE",
                    color = Telecommande.JAUNE,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                when (envoi.etape) {
                    // All three active steps keep the code on screen, since the new phone may
                    // still need it.
                    EtapeEnvoi.ENVOI, EtapeEnvoi.ENVOYE, EtapeEnvoi.OUVERT -> {
                        Text(
                            "Sur le nouveau téléphone (même Wi-Fi) : BelviNex › PARAMÈTRES › Bibliothèque › RECEVOIR D'UN AUTRE TÉLÉPHONE, puis taper ce code :",
                            color = Color.White,
                            fontSize = 18.sp,
                        )
                        // "1 2 3 4"
                        Text(
                            envoi.code.toList().joinToString(" "),
                            color = Telecommande.JAUNE,
                            fontSize = 72.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                        // Counts of 0 or 1 stay singular, as French does; size is in decimal
                        // megabytes, so 1 500 000 000 bytes reads "1500 Mo".
                        offre?.let {
                            Text(
                                "${it.livres} livre${if (it.livres > 1) "s" else ""}, " +
                                    "${it.pages} page${if (it.pages > 1) "s" else ""} · " +
                                    "${String.format(Locale.FRANCE, "%.0f Mo", it.fichier.length() / 1e6)}",
                                color = Color.Gray,
                                fontSize = 15.sp,
                            )
                        }
                        // While OUVERT, minutes left are reste / 60 000 + 1, rounding up: 90 000
                        // ms shows 2 min, and 0 ms still shows 1 min.
                        when (envoi.etape) {
                            EtapeEnvoi.ENVOI -> {
                                Text(
                                    "Envoi en cours : ${(avancement * 100).toInt()} %",
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                LinearProgressIndicator(
                                    progress = avancement,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(10.dp),
                                    color = Telecommande.VERT,
                                )
                            }
                            EtapeEnvoi.ENVOYE ->
                                Text(
                                    "Envoyée. Le nouveau téléphone met la bibliothèque en place…",
                                    color = Color.White, fontSize = 20.sp,
                                )
                            else ->  // OUVERT
                                Text(
                                    "En attente du nouveau téléphone " +
                                        "(encore ${reste / 60_000 + 1} min).",
                                    color = Color.Gray, fontSize = 15.sp,
                                )
                        }
                        if (envoi.message.isNotEmpty()) {
                            Text(
                                envoi.message,
                                color = androidx.compose.ui.graphics.Color(0xFFFF8C00),
                                fontSize = 18.sp,
                            )
                        }
                    }
                    EtapeEnvoi.PREPARATION ->
                        Text("Préparation de la bibliothèque…", color = Color.White, fontSize = 22.sp)
                    // Here message holds who received the library; under ECHEC the same field
                    // holds the failure text.
                    EtapeEnvoi.FINI -> {
                        Text(
                            "Bibliothèque transmise à ${envoi.message}.",
                            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "Le téléviseur et la télécommande vont se relier seuls au " +
                                "nouveau téléphone. Ce téléphone garde une copie des livres ; " +
                                "vous pouvez l'éteindre, ou désinstaller BelviNex.",
                            color = Color.White, fontSize = 18.sp,
                        )
                    }
                    EtapeEnvoi.ECHEC ->
                        Text(envoi.message, color = androidx.compose.ui.graphics.Color(0xFFFF8C00), fontSize = 20.sp)
                }

                Button(
                    onClick = { retourEcranEnvoi(this@MainActivity) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor =
                            if (envoi.etape != EtapeEnvoi.FINI && envoi.etape != EtapeEnvoi.ECHEC) Telecommande.ROUGE
                            else Telecommande.VERT,
                        contentColor = Color.White,
                    ),
                ) {
                    Text(
                        if (envoi.etape == EtapeEnvoi.FINI || envoi.etape == EtapeEnvoi.ECHEC) "RETOUR" else "ANNULER",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }


}
