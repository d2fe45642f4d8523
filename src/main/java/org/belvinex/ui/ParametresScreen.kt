package org.belvinex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selectionne, onClick = onClick)
        Text(libelle, color = if (selectionne) Color.White else Color.LightGray, fontSize = 18.sp)
    }
}

/** Un réglage oui / non. */
@Composable
internal fun Interrupteur(libelle: String, valeur: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!valeur) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(libelle, color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
        Switch(checked = valeur, onCheckedChange = onChange)
    }
}

/** Une remarque en petit. */
@Composable
internal fun Note(texte: String) {
    Text(texte, color = Color.Gray, fontSize = 14.sp, modifier = Modifier.padding(vertical = 4.dp))
}
