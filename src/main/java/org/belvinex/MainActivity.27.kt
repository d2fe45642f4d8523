package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.belvinex.camera.CaptureEngine
import org.belvinex.db.BookEntity
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager

class MainActivity : ComponentActivity() {

    // ── État ──
    private var captureEngine: CaptureEngine? = null
    private var ttsManager: TtsManager? = null

    /**
     * Applique une commande distante et renvoie une phrase donnant l'état
     * obtenu. null si commande inconnue.
     */
    private fun navigationDistante(action: String): String? {
        if (action == "accueil") {
            allerAccueil()
            return "Accueil"
        }
        if (action == "appairage") {
            return ouvrirAppairage()
        }
        if (action == "supprimer-page") {
            return if (isReadingMode) supprimerPageCourante() else "Pas en lecture"
        }
        // Exact "supprimer-page" is handled above; this form targets a page index. The index is
        // validated before it becomes current, so an invalid index leaves currentPageIdx unchanged
        // and returns "Page inconnue".
        if (action.startsWith("supprimer-page-")) {
            if (!isReadingMode) return "Pas en lecture"
            val idx = action.removePrefix("supprimer-page-").toIntOrNull()
            if (idx == null || idx !in pagesList.indices) return "Page inconnue"
            currentPageIdx = idx
            return supprimerPageCourante()
        }
        if (action.startsWith("recapturer-")) {
            if (!isReadingMode) return "Pas en lecture"
            val idx = action.removePrefix("recapturer-").toIntOrNull()
            if (idx == null || idx !in pagesList.indices) return "Page inconnue"
            currentPageIdx = idx
            return recapturerPage()
        }
        // Unlike the page commands, this works outside reading mode. Speech stops only when the
        // index actually changes, so "vue-3" on page 3 keeps reading and returns "vue:3".
        if (action.startsWith("vue-")) {
            val idx = action.removePrefix("vue-").toIntOrNull()
            if (idx == null || idx !in pagesList.indices) return "Page inconnue"
            if (idx != currentPageIdx) {
                if (isTtsSpeaking) {
                    ttsManager?.stop()
                    isTtsSpeaking = false
                    motParle = null
                }
                currentPageIdx = idx
            }
            return "vue:$idx"
        }
        // Hidden pages are skipped. When none is left in that direction, the page stays put and
        // only a message is returned.
        if (action == "page+" || action == "page-") {
            if (!isReadingMode) return "Pas en lecture"
            val sens = if (action == "page+") 1 else -1
            val cible = pageSuivanteVisible(currentPageIdx, sens)
                ?: return if (sens > 0) "Dernière page" else "Première page"
            // Captured before the stop below clears isTtsSpeaking, so speech resumes on the new
            // page only if it was already playing.
            val parlait = isTtsSpeaking
            ttsManager?.stop()
            isTtsSpeaking = false
            motParle = null
            currentPageIdx = cible
            playPageTurnSound()
            if (parlait) speakPage(cible)
            return folioDe(pagesList[cible])?.let { "Page $it" } ?: "Page sans numéro"
        }
        // Acts as a toggle: a second request stops the speech instead of restarting it.
        if (action == "lire-page") {
            if (!isReadingMode) return "Pas en lecture"
            if (isTtsSpeaking) {
                ttsManager?.stop()
                isTtsSpeaking = false
                motParle = null
                return "Lecture arrêtée"
            }
            speakPage(currentPageIdx)
            return "Lecture"
        }
        if (action == "retour-capture") {
            return if (retourCaptureApresLecture()) "Capture" else "Pas de capture en cours"
        }
        // Works in any mode and also releases direct reading.
        if (action == "silence") {
            ttsManager?.stop()
            isTtsSpeaking = false
            libererLectureDirecte()
            return "Silence"
        }
        if (action == "lire") {
            // Checked before allerAccueil, so an empty book leaves the screen unchanged.
            if (pagesList.isEmpty()) return "Aucune page dans ce livre"
            allerAccueil()
            continuerLecture()
            return "Lecture de « ${activeBook?.title ?: ""} »"
        }
        if (action == "capturer") {
            allerAccueil()
            return reprendreCapture()
        }
        if (action == "recapturer") return recapturerPage()
        if (action == "annuler-reprise") return annulerReprise()
        if (action == "forcer-reprise") return forcerReprise()
        if (action.startsWith("couverture-livre-")) {
            // An unparsable id becomes -1 and is then checked against books like any other id.
            val id = action.removePrefix("couverture-livre-").toIntOrNull() ?: -1
            if (books.any { it.id == id }) {
                allerAccueil()
                return ouvrirCouverture(id)
            }
            return "Livre inconnu"
        }
        if (action == "couverture-adopter") {
            return adopterTitreCouverture(couvertureEcran?.titreLu)
        }
        // Keeping the title and cancelling the cover step share one outcome.
        if (action == "couverture-garder" || action == "annuler-couverture") {
            return garderTitreCouverture()
        }
        if (action == "couverture-reprendre") return reprendrePhotoCouverture()
        if (action.startsWith("folio-")) {
            // The number is a printed folio, not a list index. "folio-12" finds the first page
            // whose confirmed or detected number is 12. Non-numeric or unmatched input gives
            // "absente". The current page moves only in reading mode.
            val idx = action.removePrefix("folio-").toIntOrNull()?.let { indexDuFolio(it) } ?: -1
            if (idx < 0) return "absente"
            if (isReadingMode) currentPageIdx = idx
            return "index:$idx"
        }
        if (action == "loupe") {
            allerAccueil()
            magnifierMode = true
            return "Loupe"
        }
        if (action == "loupeocr") {
            allerAccueil()
            captureEngine?.lockCurrentFocus(false)
            captureEngine?.setExposure(-2)
            directReadingMode = true
            return "Loupe audio"
        }
        // Finished books are refused. The active book resumes capture directly. Any other book
        // switches first and resumes capture in the callback, after this reply is built.
        if (action.startsWith("capturer-livre-")) {
            val id = action.removePrefix("capturer-livre-").toIntOrNull()
            val livre = id?.let { n -> books.firstOrNull { it.id == n } } ?: return "Livre inconnu"
            if (livre.termine) {
                return "« ${livre.title} » est terminé (MES LIVRES › ROUVRIR pour le compléter)"
            }
            if (livre.id == activeBook?.id) {
                allerAccueil()
                return reprendreCapture()
            }
            allerAccueil()
            switchToBook(livre) { reprendreCapture() }
            return "Capture de « ${livre.title} »"
        }
        if (action.startsWith("livre-")) {
            val id = action.removePrefix("livre-").toIntOrNull()
            val livre = id?.let { n -> books.firstOrNull { it.id == n } } ?: return "Livre inconnu"
            allerAccueil()
            switchToBook(livre) { if (pagesList.isNotEmpty()) continuerLecture() }
            return "Livre « ${livre.title} »"
        }
        // null marks an unknown command, as distinct from a known one that failed with a message.
        return null
    }

    /**
     * A confirmed number takes precedence over the detected one. With duplicate folios the first
     * page wins, and -1 means no match.
     */
    private fun indexDuFolio(folio: Int): Int =
        pagesList.indexOfFirst { (it.confirmedPageNum ?: it.detectedPageNum) == folio }

    // Règle "sans pages vides" (Réglages) : une page vide masquée n'est pas visible.
    private fun pageVisible(i: Int): Boolean {
        // An index outside the list counts as not visible.
        val p = pagesList.getOrNull(i) ?: return false
        return !Reglages.masquerPagesVides || !Reglages.pageMasquee(p.bodyText)
    }

    /**
     * The scan starts one step past depuis, so the starting page is never returned. For example,
     * depuis 2 and sens 1 with page 3 hidden gives 4.
     */
    private fun pageSuivanteVisible(depuis: Int, sens: Int): Int? {
        var i = depuis + sens
        while (i in pagesList.indices) {
            if (pageVisible(i)) return i
            i += sens
        }
        return null
    }

    @Composable
    private fun MenuLivre() {

        // This state lives only while the dialog is composed, so reopening the menu clears both
        // values.
        var confirmFinTermine by remember { mutableStateOf(false) }
        var nouveauTitre by remember { mutableStateOf("") }

        val livre = activeBook
        val titreLivre = (livre?.title ?: "").ifBlank { "sans titre" }

        Dialog(onDismissRequest = { livreMenu = false }) {

            Surface(shape = MaterialTheme.shapes.medium) {
                Column(modifier = Modifier.padding(16.dp)) {

                    Text(text = titreLivre, style = MaterialTheme.typography.titleMedium)

                    Spacer(modifier = Modifier.height(12.dp))

                    // ── CONTENU ──
                    Text(text = "CONTENU", style = MaterialTheme.typography.labelSmall)
                    TextButton(
                        onClick = {
                            livreMenu = false
                            continuerLecture()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Continuer la lecture", fontSize = 16.sp) }

                    TextButton(
                        onClick = {
                            livreMenu = false
                            reprendreCapture()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Reprendre la capture", fontSize = 16.sp) }

                    OutlinedTextField(
                        value = nouveauTitre,
                        onValueChange = { nouveauTitre = it },
                        label = { Text("Nouveau titre") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // livre is the book captured at composition. The new title is trimmed, and the
                    // field is cleared after the update.
                    TextButton(
                        enabled = livre != null && nouveauTitre.isNotBlank(),
                        onClick = {
                            mettreAJourLivre(livre) { it.copy(title = nouveauTitre.trim()) }
                            nouveauTitre = ""
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Renommer", fontSize = 16.sp) }

                    // Already finished books do not offer this action.
                    if (livre != null && !livre.termine) {
                        TextButton(
                            onClick = { confirmFinTermine = true },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Terminer le livre", fontSize = 16.sp) }
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                    TextButton(
                        onClick = { livreMenu = false },
                        modifier = Modifier.align(Alignment.End)
                    ) { Text("Fermer") }
                }
            }

            // Demander confirmation avant d'archiver le livre.
            if (confirmFinTermine) {
                AlertDialog(
                    onDismissRequest = { confirmFinTermine = false },
                    title = { Text("Terminer le livre ?") },
                    text = {
                        Text("Le livre sera archivé, sans accès rapide. Vous pourrez le retrouver et le relire depuis la page d'accueil.")
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmFinTermine = false; livreMenu = false
                            mettreAJourLivre(livre) { it.copy(termine = true) }
                        }) { Text("Terminer") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmFinTermine = false }) { Text("Annuler") }
                    }
                )
            }
        }
    }

}
