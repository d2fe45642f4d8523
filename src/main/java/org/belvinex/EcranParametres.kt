/*
 * Shows ParametresScreen, giving it the book title, the paired devices and callbacks into the
 * activity. Its trailing content adds the pairing, library and phone-check buttons. Paired devices
 * are read from serveurEcran as token and label pairs. A local version counter forces that read
 * again after a device is removed. The system back gesture closes the screen, just like FERMER.
 */
package org.belvinex

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import org.belvinex.ui.ParametresScreen
import org.belvinex.ui.Titre

/** Écran des paramètres (isParametresMode) : ParametresScreen joint aux gestes de l'activité. */
@Composable
fun MainActivity.EcranParametres() {
    BackHandler { isParametresMode = false }
    // Relu après un retrait : la liste des appareils n'est pas un état Compose.
    var version by remember { mutableIntStateOf(0) }
    // No screen server, or no pairing, gives an empty list.
    val appareils = remember(version) {
        serveurEcran?.appairage?.liste().orEmpty().map { it.jeton to it.libelle }
    }
    ParametresScreen(
        titreLivre = activeBook?.title,
        appareils = appareils,
        onEcouter = { essayerVoix(Reglages.voix) },
        onEffacer = { effacerLivreActif() },
        onRetirer = { retirerAppareil(it); version++ },
        onFermer = { isParametresMode = false },
        nomTelephone = remember(dialogueNom) { Reglages.nomTelephone },
        onNom = { dialogueNom = true },
    ) {
        Titre("Relier un appareil")
        Bouton("RELIER UN APPAREIL") { ouvrirAppairage() }
        Bouton("FERMER LA LIAISON") { fermerAppairage() }
        Titre("Bibliothèque")
        Bouton("SAUVEGARDER") { sauvegarder(false) }
        // La sauvegarde choisie est proposée (DialogueRestauration, dessiné par Racine).
        Bouton("RESTAURER UNE SAUVEGARDE") { choixSauvegarde.launch(arrayOf("application/zip")) }
        Bouton("ENVOYER À UN NOUVEAU TÉLÉPHONE") { envoyerBibliotheque() }
        Bouton("RECEVOIR D'UN AUTRE TÉLÉPHONE") { recevoirBibliotheque() }
        Titre("Téléphone")
        Bouton("VÉRIFIER LE TÉLÉPHONE") { verificationOuverte = true }
    }
}

@Composable
private fun Bouton(libelle: String, onClick: () -> Unit) {
    // Full-width button with 16 sp text, used for each action row in this screen.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(libelle, fontSize = 16.sp) }
}
