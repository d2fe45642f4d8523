/*
 * Shows a modal dialog that asks for the first and last page numbers of a book, either to prepare
 * a guided capture or to record the range of pages already captured. The book is loaded off the
 * main thread through LocalLivreDao, and the dialog body stays empty until it arrives. Both fields
 * keep only digits, and their parsed values go to enregistrerBornes along with the pourCapture
 * flag. In capture mode a second button clears the request and starts live capture directly, then
 * speaks the capture summary. Otherwise a second button calls enregistrerBornes with no pages.
 */
package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.belvinex.db.BookEntity
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager

class MainActivity : ComponentActivity() {
    /**
     * Renders one bounds request; bornes.pourCapture chooses the wording and the secondary button.
     * The activity members demandeBornes, liveCaptureMode and ttsManager are read or written
     * directly from the click handlers.
     */
    @Composable
    private fun DialogueBornes(bornes: DemandeBornes) {
        val livreDao = LocalLivreDao.current
        // Keyed on livreId, so a request for another book starts again from null instead of
        // showing the previous title.
        val livre = remember(bornes.livreId) { mutableStateOf<BookEntity?>(null) }
        // rememberSaveable with no key keeps typed text across configuration changes, but it is
        // not cleared when livreId changes.
        var premier by rememberSaveable { mutableStateOf("") }
        var dernier by rememberSaveable { mutableStateOf("") }

        // Keyed on livreId, so a new book id cancels the pending lookup and starts another one.
        LaunchedEffect(bornes.livreId) {
            // withContext(Dispatchers.IO) keeps the DAO read off the main thread; the result is
            // then assigned on the composition's dispatcher.
            val entité = withContext(Dispatchers.IO) { livreDao.obtenir(bornes.livreId) }
            livre.value = entité
        }

        // A back press or outside tap only clears demandeBornes and saves nothing, the same as
        // ANNULER.
        Dialog(onDismissRequest = { demandeBornes = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .border(2.dp, Color.White)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Leaves the Column lambda early while the book is null, so only the empty
                // bordered frame shows. If obtenir yields null, it stays that way until dismissed.
                val intitulé = livre.value ?: return@Column
                Text(
                    text = if (bornes.pourCapture) "GUIDAGE DE CAPTURE" else "PAGES CAPTURÉES",
                    color = Color.Green,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "« ${intitulé.title} »",
                    color = Color.White,
                    fontSize = 16.sp
                )

                // Capture mode explains why both bounds are needed and the page-turning direction.
                // The other mode explains the state check and that the bounds are reused on
                // restart.
                if (bornes.pourCapture) {
                    Text(
                        text = "Que tu commences par le début ou par la fin, les deux bornes " +
                            "sont obligatoires : sans elles, le déplacement restant ne peut " +
                            "être annoncé et les pages risquent d'être inversées.",
                        color = Color.White,
                        fontSize = 14.sp
                    )
                    Text(
                        text = "Déplacement conseillé d'une page à l'autre : vers l'intérieur " +
                            "du volume (LEFT sur le fond, RIGHT dans l'ombre de la reliure).",
                        color = Color(0xFFFFC107),
                        fontSize = 14.sp
                    )
                } else {
                    Text(
                        text = "Vises CHEWING_GUM pour voir où tu es : photos, pages attribuées, " +
                            "et pages manquantes déjà capturées (liseuse orale de sauvetage). " +
                            "Indique les bornes si la capture avait été préparée ; elles " +
                            "resserviront au redémarrage du service.",
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }

                OutlinedTextField(
                    value = premier,
                    onValueChange = { premier = it.filter(Char::isDigit).take(5) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Première page (N° agenda) *", color = Color.White) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = iliadeFieldColors()
                )
                OutlinedTextField(
                    value = dernier,
                    onValueChange = { dernier = it.filter(Char::isDigit).take(5) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Dernière page (N° agenda) *", color = Color.White) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = iliadeFieldColors()
                )
                // Recomputed on every recomposition. An empty field gives null, and leading zeros
                // are dropped ("007" becomes 7), so enregistrerBornes may receive either page as
                // null.
                val premierePage = premier.toIntOrNull()
                val dernierePage = dernier.toIntOrNull()
                // The same handler serves both modes; only the pourCapture flag passed with the
                // pages differs.
                Button(
                    onClick = {
                        enregistrerBornes(intitulé.id, premierePage, dernierePage, bornes.pourCapture)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Telecommande.VERT,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        text = if (bornes.pourCapture) "CAPTURE GUIDÉE" else "ENREGISTRER",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
                if (bornes.pourCapture) {
                    // The order is: close the request, apply capture settings, set
                    // liveCaptureMode, call demarrerGuidage, then speak bilanCapture. No bounds
                    // are saved on this path.
                    Button(
                        onClick = {
                            demandeBornes = null
                            appliquerReglagesCapture()
                            liveCaptureMode = true
                            demarrerGuidage()
                            bilanCapture()?.let { voix ->
                                ttsManager?.speak(voix.voix)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Telecommande.BLANC_TRANSPARENT,
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            text = "CAPTURER SANS GUIDAGE (incompatible avec un livre déjà commencé)",
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // Passing null for both pages with pourCapture false records the choice
                    // without bounds through the same call as ENREGISTRER.
                    Button(
                        onClick = { enregistrerBornes(intitulé.id, null, null, false) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Telecommande.BLANC_TRANSPARENT,
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            text = "PAS MAINTENANT",
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // This is the only button that closes without calling enregistrerBornes or
                // changing capture state.
                Button(
                    onClick = { demandeBornes = null },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Telecommande.BLANC_TRANSPARENT,
                        contentColor = Color.White
                    ),
                    content = { Text(text = "ANNULER", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                )
            }
        }
    }
}
