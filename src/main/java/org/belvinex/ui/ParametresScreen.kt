/*
 * Draws the settings screen as one scrolling black column: the capture and shooting sections
 * supplied by ParametresScreenSingletons, the reading voice with its listen button, the phone
 * name, the linked devices, erasing the open book's pages, whatever the caller passes in autres,
 * and a close button at the end. Every action is passed back to the caller through a callback, and
 * the only state the screen keeps is the erase confirmation flag. Titre, Choix, Interrupteur and
 * Note are small internal row builders for these sections.
 */
package org.belvinex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import org.belvinex.Reglages
import org.belvinex.Telecommande

/**
 * Écran des paramètres : les sections de ParametresScreenSingletons, l'essai de la voix, le nom
 * du téléphone (changé par [onNom]), les appareils reliés (jeton to nom) et l'effacement des pages
 * du livre ouvert ([titreLivre] null : pas de livre ouvert), après confirmation ; puis [autres].
 */
@Composable
fun ParametresScreen(
    titreLivre: String?,
    appareils: List<Pair<String, String>>,
    onEcouter: () -> Unit,
    onEffacer: () -> Unit,
    onRetirer: (String) -> Unit,
    onFermer: () -> Unit,
    nomTelephone: String = Reglages.nomTelephone,
    onNom: () -> Unit = {},
    autres: @Composable () -> Unit = {}
) {
    // The padding sits outside the scroll area, and the whole column scrolls, so the close button
    // at the bottom can still be reached on a short screen.
    Column(
        Modifier.fillMaxSize().background(Color.Black).padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text("PARAMÈTRES", color = Color.Green, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        ParametresScreenSingletons.reglagesCapture()
        Titre("Prise de vue")
        ParametresScreenSingletons.reglagesPriseDeVue()
        Titre("Voix de lecture")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty voice setting shows "voix du téléphone", so the row is never blank;
            // weight(1f) pushes the button to the right edge.
            Text(Reglages.voix.ifEmpty { "voix du téléphone" }, color = Color.White, fontSize = 18.sp,
                modifier = Modifier.weight(1f))
            Button(onClick = onEcouter, content = ParametresScreenSingletons.boutonEcouter)
        }
        Titre("Nom du téléphone")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The default is read from Reglages while composing; onNom only tells the caller, who
            // must pass the new name back for this text to change.
            Text(nomTelephone, color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
            Button(onClick = onNom) { Text("MODIFIER", fontSize = 13.sp) }
        }
        Titre("Appareils reliés")
        if (appareils.isEmpty()) Note("Aucun appareil relié.")
        // Each pair is split into a token, which only goes to onRetirer, and a label, which is the
        // only part shown.
        appareils.forEach { (jeton, libelle) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(libelle, color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
                Button(onClick = { onRetirer(jeton) }, content = ParametresScreenSingletons.boutonRetirer)
            }
        }
        // The whole book section, erase buttons included, exists only while a book is open.
        if (titreLivre != null) {
            Titre("Livre : $titreLivre")
            // The flag is remembered inside the branch, so when titreLivre becomes null it is
            // dropped, and the next open book starts again at the first button.
            var confirmer by remember { mutableStateOf(false) }
            if (!confirmer) {
                // The first press only arms the confirmation; nothing is erased yet.
                Button(onClick = { confirmer = true }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8B1A14)),
                    content = ParametresScreenSingletons.boutonEffacer)
            } else Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The flag is reset before onEffacer, so the section goes back to its first button
                // after erasing.
                Button(onClick = { confirmer = false; onEffacer() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                    content = ParametresScreenSingletons.boutonOuiEffacer)
                // Cancelling just goes back to the first step, with no callback.
                Button(onClick = { confirmer = false }, colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray),
                    content = ParametresScreenSingletons.boutonNon)
            }
        }
        // Extra content from the caller goes after the book section and before the close button.
        autres()
        Button(onClick = onFermer, modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Telecommande.ROUGE, contentColor = Color.White),
            content = ParametresScreenSingletons.boutonFermer)
    }
}

// Éléments des sections de l'écran des paramètres (ParametresScreenSingletons).

/** Titre d'une section. */
@Composable
internal fun Titre(texte: String) {
    Text(texte, color = Color.Yellow, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
}

/** Un choix parmi plusieurs : toute la ligne est cliquable. */
@Composable
internal fun Choix(libelle: String, selectionne: Boolean, onClick: () -> Unit) {
    // The row and the RadioButton share one onClick, so tapping the label or the circle does the
    // same thing; the caller owns the selection.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selectionne, onClick = onClick)
        // Unselected choices are shown in light gray, the selected one in white.
        Text(libelle, color = if (selectionne) Color.White else Color.LightGray, fontSize = 18.sp)
    }
}

/** Un réglage oui / non. */
@Composable
internal fun Interrupteur(libelle: String, valeur: Boolean, onChange: (Boolean) -> Unit) {
    // A tap on the row sends the inverse of valeur, and the Switch sends its own new value; both
    // go through onChange, and the caller must store the result and pass it back.
    Row(Modifier.fillMaxWidth().clickable { onChange(!valeur) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(libelle, color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
        Switch(checked = valeur, onCheckedChange = onChange)
    }
}

/** Une remarque en petit. */
@Composable
internal fun Note(texte: String) {
    // Gray 14 sp text, used for example when no device is linked.
    Text(texte, color = Color.Gray, fontSize = 14.sp, modifier = Modifier.padding(vertical = 4.dp))
}
