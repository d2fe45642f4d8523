package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager
import org.belvinex.ocr.PagesDouteuses

class MainActivity : ComponentActivity() {

    private var ttsManager: TtsManager? = null

    /**
     * Passe un livre en « terminé » en base, rafraîchit la liste des livres,
     * revient à l'accueil en mode direct et l'annonce.
     */
    private fun cloturer(livreId: Int) {
        // The request is cleared before the coroutine starts, so the dialog closes at once instead
        // of waiting for the database write.
        demandeCloture = null
        lifecycleScope.launch {
            // The database write runs on the IO dispatcher. The refresh, navigation and speech
            // then resume on the scope's main dispatcher, and all are dropped if the lifecycle
            // ends first.
            withContext(Dispatchers.IO) { cloturerEnBase(livreId) }
            rafraichirLivres()
            // The view returns to the home screen only in live capture mode. Otherwise the current
            // view is kept.
            if (isLiveCaptureMode) allerAccueil()
            ttsManager?.speak("Livre « ${titreDuLivre(livreId)} » terminé.")
        }
    }

    /**
     * L'inverse : remet un livre clos « en cours » et l'annonce.
     */
    private fun rouvrir(livreId: Int) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { rouvrirEnBase(livreId) }
            rafraichirLivres()
            ttsManager?.speak("Livre « ${titreDuLivre(livreId)} » rouvert : la capture peut reprendre.")
        }
    }


    // Demande de définition des bornes (premier et dernier folios) d'un livre.
    // pourCapture : la capture suit l'enregistrement.
    private class DemandeBornes(val livreId: Int, val pourCapture: Boolean)
    // Version des pages douteuses : on la bump quand on valide des pages (les retire
    // de l'ensemble des douteuses).
    private var douteusesVersion by mutableStateOf(0)

    /**
     * Pages douteuses de la liste courante, hors pages masquées (si l'option est
     * active) et pages validées.
     */
    private fun trouverDouteuses(): List<PagesDouteuses.Douteuse> = PagesDouteuses.trouver(
        pagesList,
        { page ->
            (Reglages.masquerPagesVides && Reglages.pageMasquee(page.bodyText)) || Reglages.pageValidee(page.id)
        },
    )

    /** Valide ces pages : elles sont retirées de l'ensemble des douteuses. */
    private fun validerPages(pages: List<PageEntity>) {
        // An empty list saves nothing and announces nothing.
        if (pages.isEmpty()) return
        Reglages.validerPages(pages.map { it.id })
        // The counter is snapshot state, so anything that reads it recomposes after a validation.
        douteusesVersion++
        val folios = pages.mapNotNull { folioDe(it) }
        ttsManager?.speak(
            when {
                // mapNotNull drops pages without a folio, so the folio is spoken only when exactly
                // one is found. One page with folio 12 gives "Page 12 correcte.", and one page
                // without a folio gives "Page correcte."
                folios.size == 1 -> "Page ${folios[0]} correcte."
                pages.size == 1 -> "Page correcte."
                else -> "Pages correctes."
            },
        )
    }

    private fun ouvrirDouteuses() {
        // Checking first means the viewer never opens on an empty set. Instead, the user hears
        // that there is nothing to review.
        if (trouverDouteuses().isEmpty()) {
            ttsManager?.speak("Aucune page douteuse.")
            return
        }
        clicheSuivant = null
        clicheARouvrir = null
        clichesDouteuses = true
        clichesOuverts = true
    }

    /**
     * Sélection des premier/dernier folios d'un livre.
     */
    @Composable
    private fun DialogueBornes(bornes: DemandeBornes) {
        // If the book is not in the list, no dialog is drawn at all.
        val livre = books.firstOrNull { it.id == bornes.livreId } ?: return
        // Pré-remplissage : folios déjà fixés du livre, sinon, pour le livre actif, le
        // plus petit folio de ses pages ; chaîne vide = saisie libre.
        val pageDepart = if (activeBook?.id == livre.id) pagesList.mapNotNull { folioDe(it) }.minOrNull()
        else null
        // The fields are keyed on the request. A new request resets them, while recompositions
        // keep what was typed. pageDepart only matters for this initial value.
        var premier by remember(bornes) { mutableStateOf((livre.premierFolio ?: pageDepart)?.toString() ?: "") }
        var dernier by remember(bornes) { mutableStateOf(livre.dernierFolio?.toString() ?: "") }

        // Text that is not a number gives null, and null fails the check. For example, "12" with
        // an empty last field is valid, "12" then "8" is not, and "0" is not.
        val p = premier.toIntOrNull()
        val d = dernier.toIntOrNull()
        // Le premier folio (entier > 0) suffit à enregistrer. Le dernier est optionnel ;
        // renseigné, il doit être entier et au moins égal au premier.
        val valide = p != null && p > 0 &&
            (dernier.isBlank() || (d != null && d >= p))

        val clavierPremier = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next)
        val clavierDernier = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done)
        // « Terminé » au clavier enregistre les bornes si elles sont valides.
        val actionsClavier = KeyboardActions(
            onDone = { if (valide) enregistrerBornes(livre.id, p, d, bornes.pourCapture) },
        )
        val styleChamp = TextStyle(color = Color.White, fontSize = 22.sp)
        // Turning off the platform width lets the black Surface fill the whole screen.
        Dialog(
            onDismissRequest = { demandeBornes = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
                Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                    Text(
                        "Premier et dernier folios — « ${livre.bookname} »",
                        fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color.White,
                        modifier = Modifier.padding(bottom = 18.dp),
                    )
                    val couleursChamp = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                        cursorColor = Color.White,
                        focusedLabelColor = Color.White, unfocusedLabelColor = Color.LightGray,
                        focusedBorderColor = Color.White, unfocusedBorderColor = Color.Gray,
                        focusedContainerColor = Color.Black, unfocusedContainerColor = Color.Black,
                    )
                    OutlinedTextField(
                        value = premier, onValueChange = { premier = it },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        textStyle = styleChamp,
                        colors = couleursChamp,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Numéro du premier folio (photo du recto de la première page)", fontSize = 24.sp) },
                        keyboardOptions = clavierPremier,
                        keyboardActions = actionsClavier,
                    )
                    Spacer(modifier = Modifier.padding(12.dp))
                    OutlinedTextField(
                        value = dernier, onValueChange = { dernier = it },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        textStyle = styleChamp,
                        colors = couleursChamp,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Numéro du dernier folio (photo du recto de la dernière page)", fontSize = 24.sp) },
                        keyboardOptions = clavierDernier,
                        keyboardActions = actionsClavier,
                    )
                    Spacer(modifier = Modifier.padding(12.dp))
                    Text(
                        "Seul le premier folio est requis pour commencer ; le dernier peut rester vide et se saisir plus tard (bouton « Définir premier/dernier folio » du livre).",
                        fontSize = 20.sp, color = Color.LightGray,
                    )
                    Spacer(modifier = Modifier.padding(16.dp))
                    // Un seul bouton selon le mode : enregistrement seul, ou enregistrement
                    // puis capture (pourCapture).
                    val libelle = if (bornes.pourCapture) "Enregistrer et commencer la lecture →"
                        else "Enregistrer le premier et le dernier folio"
                    Button(
                        onClick = { enregistrerBornes(livre.id, p, d, bornes.pourCapture) },
                        enabled = valide,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, disabledContainerColor = Color(0xFF444444)),
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth().height(70.dp),
                    ) { Text(libelle, color = if (valide) Color.Black else Color.Gray, fontWeight = FontWeight.Bold, fontSize = 24.sp, maxLines = 1, softWrap = false) }
                    Spacer(modifier = Modifier.padding(6.dp))
                    OutlinedButton(
                        onClick = { demandeBornes = null },
                        border = BorderStroke(2.dp, Color.Gray),
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                    ) { Text("Annuler", color = Color.White, fontSize = 22.sp) }
                }
            }
        }
    }

}
