package org.belvinex

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.display.TtsManager
import org.belvinex.ecran.ServeurEcran

class MainActivity : ComponentActivity() {
    internal var ttsManager: TtsManager? = null
    private var serveurEcran: ServeurEcran? = null
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    /** Sauvegarde : une seule à la fois, et jamais pendant un lot. */
    private var sauvegardeEnCours by mutableStateOf(false)

    /** Restauration proposée d'une sauvegarde, et son avancement. */
    private var restaurationProposee by
        mutableStateOf<Pair<Uri, Sauvegarde.Infos>?>(null)
    private var restaurationEnCours by mutableStateOf(false)

    @Composable
    private fun dialogueNom(
        style: TextStyle,
        utilisateurNom: MutableState<String>
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Color.Black)
                .border(2.dp, Color.White)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "NOM DE CE TÉLÉPHONE",
                color = Telecommande.JAUNE,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp
            )
            OutlinedTextField(
                value = dialogueNomValeur(utilisateurNom),
                onValueChange = {
                    setDialogueNomValeur(
                        utilisateurNom,
                        it.take(30)
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = style,
                keyboardActions = KeyboardActions(
                    onDone = {
                        enregistrerDialogueNom(
                            this@MainActivity,
                            utilisateurNom
                        )
                    }
                ),
                singleLine = true
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A name that is empty or only whitespace disables the Enregistrer button.
                val enabled = !dialogueNomValeur(utilisateurNom).isBlank()
                val enregistrer: () -> Unit = {
                    enregistrerDialogueNom(
                        this@MainActivity,
                        utilisateurNom
                    )
                }
                val containerColor = Telecommande.VERT
                val contentColor2 = Color.White
                // Both buttons get weight 1f, so they share the row width equally.
                Button(
                    onClick = enregistrer,
                    modifier = Modifier.weight(1f)
                        .heightIn(min = 60.dp),
                    enabled = enabled,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = containerColor,
                        contentColor = contentColor2
                    )
                ) {
                    Text(
                        "Enregistrer",
                        fontWeight = FontWeight.Bold,
                        fontSize = 28.sp,
                        maxLines = 1
                    )
                }
                // Closes the dialog without saving the typed name.
                val onClick = { setDialogueNom(false) }
                Button(
                    onClick = onClick,
                    modifier = Modifier.weight(1f)
                        .heightIn(min = 60.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Telecommande.ROUGE,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        "Annuler",
                        fontWeight = FontWeight.Bold,
                        fontSize = 28.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }

    /** Ouvre la fenêtre d'appairage et dit tout haut la marche à suivre. */
    private fun ouvrirAppairage(): String {
        // Without a pairing object, nothing is spoken and the fallback text is returned instead.
        val phrase = serveurEcran?.appairage
            ?.let {
                // The window is opened before the instructions are built, so the spoken delay
                // starts with ouvrir().
                it.ouvrir()
                "Ajout d'un appareil : allumez le téléviseur ou la " +
                        "télécommande à relier, dans les deux minutes."
            }
            ?: return "Liaison indisponible"
        ttsManager?.speak(phrase)
        // The phrase is returned as well as spoken, so the caller gets the same text.
        return phrase
    }

    /** Lance une sauvegarde ; en mode automatique, seul l'échec est annoncé. */
    internal fun sauvegarder(automatique: Boolean) {
        // A backup is refused while another runs or while a batch is being processed; only a
        // manual request explains why aloud.
        if (Sauvegarde.enCours || lotEnTraitement) {
            if (!automatique) {
                val phrase = if (lotEnTraitement) {
                    "Traitement en cours, sauvegarde plus tard."
                } else {
                    "Sauvegarde déjà en cours."
                }
                ttsManager?.speak(phrase)
            }
            return
        }
        // Below Android 10 (Q), writing to shared storage needs WRITE_EXTERNAL_STORAGE; from Q on
        // this check is skipped entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Geste volontaire : on demande la permission au besoin.
            if (!automatique) {
                requestPermissionLauncher.launch(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
            // This call never saves without the permission, even right after asking for it.
            return
        }
        // Set before the coroutine starts so the flag is already true while the file is written,
        // and cleared on the main thread once the IO work returns.
        sauvegardeEnCours = true
        if (!automatique) {
            ttsManager?.speak("Sauvegarde en cours.")
        }
        lifecycleScope.launch {
            // File writing runs on the IO dispatcher so the main thread is not blocked.
            val nom = withContext(Dispatchers.IO) {
                nomSauvegarde(this@MainActivity)
            }
            sauvegardeEnCours = false
            // A null name means failure and is always spoken; success is spoken only for a manual
            // backup.
            when {
                nom == null -> ttsManager?.speak("La sauvegarde a échoué.")
                !automatique -> ttsManager?.speak(
                    "Sauvegarde terminée, dans le dossier Documents, BelviNex."
                )
            }
        }
    }

}
