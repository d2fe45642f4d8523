package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.belvinex.db.BookEntity

class MainActivity : ComponentActivity() {

    // Book panel: title, completion status and action buttons, or the new-title entry form.
    @Composable
    private fun menuLivreContent(book: BookEntity?, activity: MainActivity, showSaisie: MutableState<Boolean>, titre: String, saisieTitreState: MutableState<String>) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black)
                .border(2.dp, Color.White)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("LIVRE", color = Color.Green, fontSize = 26.sp, fontWeight = FontWeight.Bold)

            if (!showSaisie.value) {
                // A minimum height rather than a fixed one, so a label can wrap without being
                // clipped.
                val baseBtn = Modifier.fillMaxWidth().heightIn(min = 64.dp)
                // A null book counts as not finished, so it gets the start button. A finished book
                // shows its status and the way to reopen it instead.
                if (book != null && book.termine) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .border(2.dp, Color.Gray, RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("✓ LIVRE TERMINÉ", color = Color.Green, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // The range appears only when premierFolio is set, and a missing
                        // dernierFolio shows as "?". For example, premierFolio 12 with no
                        // dernierFolio gives " · pages 12 à ?", and no premierFolio gives "".
                        val plage = book.premierFolio?.let { p -> " · pages $p à ${book.dernierFolio ?: "?"}" } ?: ""
                        Text("« $titre »$plage", color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center)
                        Text("Pour le compléter : MES LIVRES › ROUVRIR", color = Color(0xFFD6D6D6), fontSize = 14.sp)
                    }
                } else {
                    Button(onClick = activity::demarrerNouveauLivre, modifier = baseBtn,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Green, contentColor = Color.Black)) {
                        Text("▶ DÉMARRER NOUVEAU LIVRE", fontWeight = FontWeight.Bold)
                    }
                }

                // Bouton DOUTEUSES
                val douteuses = remember(activity.pagesList, activity.douteusesVersion) { activity.trouverDouteuses() }
                // The list is remembered and recomputed only when pagesList or douteusesVersion
                // changes by equality, so a change inside the same list goes unseen until
                // douteusesVersion moves. The button is hidden when the list is empty.
                if (douteuses.isNotEmpty()) {
                    Button(onClick = activity::naviguerVersDouteuses, modifier = baseBtn,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800), contentColor = Color.Black)) {
                        Text("DOUTEUSES", fontWeight = FontWeight.Bold)
                    }
                }

                // Upload is offered only when at least one page exists.
                if (activity.pagesList.isNotEmpty()) {
                    Button(onClick = activity::uploaderMesPages, modifier = baseBtn,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)) {
                        Text("VERSER MES PAGES", fontWeight = FontWeight.Bold)
                    }
                }
                // The previous entry is cleared before the form opens, so the field always starts
                // empty.
                Button(onClick = { saisieTitreState.value = ""; showSaisie.value = true }, modifier = baseBtn,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Cyan, contentColor = Color.Black)) {
                    Text("NOUVEAU LIVRE", fontWeight = FontWeight.Bold)
                }
                Button(onClick = activity::ouvrirConfigNetworkDialog, modifier = baseBtn,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)) {
                    Text("CONFIGURATION RÉSEAU", fontWeight = FontWeight.Bold)
                }
                // Without baseBtn this button keeps the default height, which is smaller than the
                // others.
                Button(onClick = activity::changerDeProprietaire, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)) {
                    Text("CHANGER DE PROPRIÉTAIRE")
                }
            } else {
                Text("Titre du nouveau livre", color = Color.White, fontSize = 16.sp)
                OutlinedTextField(
                    value = saisieTitreState.value,
                    onValueChange = { saisieTitreState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.White, fontSize = 20.sp),
                    singleLine = true
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The raw field text is passed untrimmed and may be empty. showSaisie is not
                    // reset here.
                    Button(onClick = { activity.configurerTitre(saisieTitreState.value) },
                        modifier = Modifier.weight(1f).height(56.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Cyan, contentColor = Color.Black)) {
                        Text("CONFIRMER", fontWeight = FontWeight.Bold)
                    }
                    // Cancel only hides the form. The typed text stays in saisieTitreState until
                    // the next opening clears it.
                    Button(onClick = { showSaisie.value = false }, modifier = Modifier.height(56.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)) {
                        Text("✕")
                    }
                }
            }
        }
    }
}
