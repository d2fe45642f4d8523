package org.belvinex

import android.content.Intent
import android.net.Uri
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.display.TtsManager
import org.belvinex.ecran.ServeurEcran

class MainActivity : ComponentActivity() {

    private var serveurEcran: ServeurEcran? = null
    var ttsManager: TtsManager? = null

    /** Sauvegarde choisie par l'utilisateur : traitée hors du fil principal. */
    private fun choisirSauvegardeEnCours(uri: Uri?) {
        if (uri == null) return
        lifecycleScope.launch {
            val infos = withContext(Dispatchers.IO) {
                Sauvegarde.lireInfos(this@MainActivity, uri)
            }
            // Back on the main thread here. When the file cannot be read (null infos), nothing is
            // proposed and nothing is announced.
            if (infos != null) setRestaurationProposee(uri to infos)
        }
    }

    /**
     * Restaure la sauvegarde choisie, après confirmation : le serveur d'écran est arrêté
     * pendant l'opération. En cas d'erreur, le message est annoncé et le serveur relancé ;
     * sinon BelviNex redémarre après un message.
     */
    private fun restaurer(uri: Uri) {
        // Clearing the proposal closes the dialog. Speech is cut so it does not overlap the result
        // message.
        setRestaurationProposee(null)
        setRestaurationEnCours(true)
        ttsManager?.stop()
        setTtsSpeaking(false)
        lifecycleScope.launch {
            // The screen server stays stopped for the whole restore. It is restarted only on
            // error, because on success the process exits anyway.
            serveurEcran?.arreter()
            // Message d'erreur, ou null si la restauration a réussi.
            val erreur = withContext(Dispatchers.IO) {
                Sauvegarde.restaurer(this@MainActivity, uri)
            }
            if (erreur != null) {
                serveurEcran?.demarrer()
                setRestaurationEnCours(false)
                ttsManager?.speak(erreur)
                return@launch
            }
            ttsManager?.speak("Bibliothèque restaurée. BelviNex redémarre.")
            // Leaves 2.5 s for the announcement to be spoken before the process ends.
            delay(2500L)
            redemarrer()
        }
    }

    /**
     * Relance BelviNex : ferme les activités, relance l'activité de lancement dans une
     * nouvelle tâche et quitte le processus.
     */
    private fun redemarrer() {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        // CLEAR_TASK only takes effect together with NEW_TASK. The relaunched activity starts in a
        // fresh task with no old activities above it.
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        finishAffinity()
        if (intent != null) {
            startActivity(intent)
        }
        // The process always exits, even when no launch intent exists. In that case BelviNex simply
        // closes, and nothing loaded before the restore survives.
        Runtime.getRuntime().exit(0)
    }

    /** Dialogue de confirmation de la restauration. */
    @Composable
    private fun DialogueRestauration(
        contenu: android.net.Uri,
        infos: Sauvegarde.Infos,
    ) {
        // Dismissing the dialog counts as declining the restore.
        Dialog(onDismissRequest = { setRestaurationProposee(null) }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .border(2.dp, Color.White)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "RESTAURER CETTE SAUVEGARDE ?",
                    color = Telecommande.JAUNE,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Sauvegarde du ${infos.dateTexte}\n" +
                            infos.livres.joinToString("\n") { it.first.toString() },
                    color = Color.White,
                    fontSize = 17.sp,
                )
                Text(
                    "La bibliothèque actuelle sera remplacée, puis BelviNex redémarrera.",
                    color = Color(0xFFFF8C00),
                    fontSize = 17.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(
                        onClick = { restaurer(contenu) },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 64.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Telecommande.VERT,
                            contentColor = Color.White,
                        ),
                    ) { Text("") }
                    Button(
                        onClick = { setRestaurationProposee(null) },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 64.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Telecommande.ROUGE,
                            contentColor = Color.White,
                        ),
                    ) { Text("") }
                }
            }
        }
    }
}
