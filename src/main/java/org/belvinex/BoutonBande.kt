package org.belvinex

import androidx.compose.ui.graphics.Color

/** Une case de la bande de boutons. */
data class BoutonBande(
    val libelle: String,              // texte affiché
    val fond: Color,
    val action: () -> Unit,
    val actif: Boolean = false,       // bouton « toggle » enfoncé
    val enabled: Boolean = true,
    val visible: Boolean = true
) {
    /** Couleur du texte, lisible sur le fond du bouton. */
    val texte: Color
        get() = when (fond) {
            // Light backgrounds get black text; every other colour, including any not listed here,
            // gets white.
            Telecommande.JAUNE, Telecommande.BLANC, Telecommande.ORANGE -> Color.Black
            else -> Color.White
        }
}
