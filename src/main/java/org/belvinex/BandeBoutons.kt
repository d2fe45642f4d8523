/*
 * Lays out a screen as some content plus a strip of buttons, placed on the right or bottom edge
 * according to Reglages.bandePosition or, in AUTO, the screen's proportions. AvecBande reads
 * Reglages.bandeAffichee and its afficherBande argument to choose one of three layouts, and hands
 * the strip to Bande. Bande gives each BoutonBande an equal share of the strip, and BoutonDeBande
 * draws that share. The only local state is the open flag of the overlay mode. ReglagePlusMoins is
 * an independent centered +/− panel that calls back 5 s after its key last changed.
 */
package org.belvinex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Cadre réutilisable : des boutons sur une "bande" et un contenu à côté.
 *
 * La bande se dessine au bord déclaré par Reglages.bandePosition (droite / bas / auto selon l'écran).
 */

/** La bande se place-t-elle à droite (sinon en bas) ? */
@Composable
fun bandeADroite(): Boolean {
    // In AUTO, the strip goes right only when the width is strictly larger: 800×400 dp gives true,
    // while a square 500×500 dp screen gives false (bottom).
    val config = LocalConfiguration.current
    return when (Reglages.bandePosition) {
        Reglages.PositionBande.DROITE -> true
        Reglages.PositionBande.BAS -> false
        Reglages.PositionBande.AUTO -> config.screenWidthDp > config.screenHeightDp
    }
}

/**
 * Strip thickness: the width when it is on the right, the height when it is at the bottom. Only
 * the first AvecBande mode uses these constants; the other modes write 150.dp and 72.dp directly.
 */
val LARGEUR_BANDE = 150.dp
val HAUTEUR_BANDE = 72.dp

/**
 * La trame avec 3 modes :
 *  - [afficherBande] non nul (avec Reglages.bandeAffichee) : contenu plein écran, bande
 *    superposée au bord choisi si true ;
 *  - Reglages.bandeAffichee seul : le contenu et la bande se partagent l'écran ;
 *  - sinon : contenu plein écran, bande en overlay ouverte par un bouton flottant placé à
 *    [alignment] ; un appui sur un bouton de la bande la referme.
 */
@Composable
fun AvecBande(
    boutons: List<BoutonBande>,
    alignment: Alignment = Alignment.TopStart,
    afficherBande: Boolean? = null,
    contenu: @Composable BoxScope.() -> Unit
) {
    val empilement = Reglages.bandeAffichee
    val aDroite = bandeADroite()
    // Both conditions are needed. With afficherBande null, control falls through to the split or
    // overlay modes. With afficherBande false, only the content is shown, with no strip and no
    // menu button.
    if (empilement && afficherBande != null) {
        // Fond noir ; la bande occupe le même bord que dans les autres modes.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            contenu()
            // The strip is composed after contenu in the same Box, so it is drawn over the content
            // and receives touches in the area it covers.
            if (afficherBande) {
                if (aDroite) {
                    Bande(boutons, enColonne = true, Modifier.align(Alignment.CenterEnd)
                        .fillMaxHeight().width(LARGEUR_BANDE))
                } else {
                    Bande(boutons, enColonne = false, Modifier.align(Alignment.BottomCenter)
                        .fillMaxWidth().height(HAUTEUR_BANDE))
                }
            }
        }
        // Returning here stops the split or overlay layout from also being composed underneath.
        return
    }
    if (empilement) {
        if (aDroite) {
            Row(Modifier.fillMaxSize().background(Color.Black)) {
                // weight(1f) gives the content whatever the fixed 150 dp strip leaves. For
                // example, on a 1000 dp wide screen the content gets 850 dp.
                Box(Modifier.weight(1f).fillMaxHeight()) { contenu() }
                Bande(boutons, enColonne = true, Modifier.fillMaxHeight().width(150.dp))
            }
        } else {
            Column(Modifier.fillMaxSize().background(Color.Black)) {
                Box(Modifier.weight(1f).fillMaxWidth()) { contenu() }
                Bande(boutons, enColonne = false, Modifier.fillMaxWidth().height(72.dp))
            }
        }
    } else {
        // The open flag lives only while this branch stays in composition. It starts false, so the
        // strip starts closed, and it is lost if the screen switches to another mode.
        var ouverte by remember { mutableStateOf(false) }
        Box(Modifier.fillMaxSize()) {
            contenu()
            if (ouverte) {
                // Chaque bouton referme la bande avant de lancer son action.
                if (aDroite) {
                    // copy keeps every other field of the button. The new action captures the
                    // original button, clears ouverte, and then runs the original action, so a tap
                    // both closes the strip and acts.
                    Bande(boutons.map { it.copy(action = { ouverte = false; it.action() }) },
                        enColonne = true, Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                            .width(150.dp))
                } else {
                    Bande(boutons.map { it.copy(action = { ouverte = false; it.action() }) },
                        enColonne = false, Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                            .height(72.dp))
                }
            }
            // The chip's colours invert to show state: white with a black icon while the strip is
            // open, a dark fill with a white icon while it is closed.
            val fondChip = if (ouverte) Color.White else Color(0xCC161616)
            val texteChip = if (ouverte) Color.Black else Color.White
            // The chip is composed last, so it stays above both the content and the open strip.
            // Each tap toggles the strip.
            Button(
                onClick = { ouverte = !ouverte },
                modifier = Modifier.align(alignment).padding(10.dp).size(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = fondChip, contentColor = texteChip),
                border = androidx.compose.foundation.BorderStroke(2.dp, Color.White),
                contentPadding = PaddingValues(0.dp)
            ) {
                Icon(Icons.Filled.Menu, contentDescription = "Boutons")
            }
        }
    }
}

/** Les boutons en colonne ([enColonne]) ou en rangée, sur fond noir, à parts égales. */
@Composable
private fun Bande(
    boutons: List<BoutonBande>, enColonne: Boolean, modifier: Modifier
) {
    // The same 6 dp gap separates buttons in both orientations, and matches the 6 dp inner
    // padding.
    val rangee = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)
    if (enColonne) {
        Column(
            modifier = modifier.background(Color.Black).padding(6.dp),
            verticalArrangement = rangee
        ) {
            // Every button gets weight 1, so n buttons split the height equally after the padding
            // and the n−1 gaps. For a 600 dp column with 4 buttons: (600 − 12 − 18) / 4 = 142.5 dp
            // each.
            for (bouton in boutons) BoutonDeBande(bouton, Modifier.fillMaxWidth().weight(1f))
        }
    } else {
        Row(
            modifier = modifier.background(Color.Black).padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = rangee,
            verticalAlignment = Alignment.Top
        ) {
            // In a row each button fills the strip height and takes an equal share of its width.
            for (bouton in boutons) BoutonDeBande(bouton, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

@Composable
private fun BoutonDeBande(bouton: BoutonBande, modifier: Modifier) {
    // An invisible button still takes its weighted slot through the Spacer, so the other buttons
    // keep their positions.
    if (!bouton.visible) {
        Spacer(modifier) // place réservée, le "trou" voulu
        return
    }
    // Only active buttons get a 4 dp border. It is yellow when the fill is Telecommande.BLANC or
    // Telecommande.GRIS, and white for any other fill.
    val bord = when {
        bouton.actif && (bouton.fond == Telecommande.BLANC || bouton.fond == Telecommande.GRIS) ->
            BorderStroke(4.dp, Telecommande.JAUNE)
        bouton.actif -> BorderStroke(4.dp, Color.White)
        else -> null
    }
    // A disabled button keeps its own colours but dimmed: the fill at 35 % alpha and the text at
    // 50 %.
    Button(
        onClick = bouton.action,
        modifier = modifier,
        enabled = bouton.enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = bouton.fond,
            contentColor = bouton.texte,
            disabledContainerColor = bouton.fond.copy(alpha = 0.35f),
            disabledContentColor = bouton.texte.copy(alpha = 0.5f)
        ),
        border = bord,
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
    ) {
        // Labels are limited to two centered lines, each 15 sp high. Anything longer than two
        // lines is not shown.
        Text(
            text = bouton.libelle,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            lineHeight = 15.sp
        )
    }
}

/**
 * Bandeau de réglage +/− que la télécommande ouvre à la demande, SANS changer de mode :
 * les boutons de la bande restent à leur place. [onFin] est appelé 5 s après le dernier
 * changement de [cle]. Se place au centre d'une Box, au-dessus du contenu.
 */
@Composable
fun BoxScope.ReglagePlusMoins(
    libelle: String, valeur: String, couleur: Color,
    cle: Int, onMoins: () -> Unit, onPlus: () -> Unit, onFin: () -> Unit
) {
    // The effect is keyed on cle, so each change of cle cancels the pending wait and starts a new
    // 5 s one. If cle changes at t=0 and t=3 s, onFin runs at t=8 s. Nothing here changes cle, so
    // the caller must change it after each press to extend the delay. If the panel leaves
    // composition first, onFin is never called.
    LaunchedEffect(cle) {
        delay(5000L)
        onFin()
    }
    Row(
        modifier = Modifier.align(Alignment.Center)
            .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(18.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is black on a Telecommande.JAUNE fill and white on any other colour. The test
        // is an exact colour equality.
        val texte = if (couleur == Telecommande.JAUNE) Color.Black else Color.White
        Button(
            onClick = onMoins,
            modifier = Modifier.size(96.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = couleur, contentColor = texte)
        ) { Icon(Icons.Filled.Remove, null, modifier = Modifier.size(44.dp)) }
        // The 120 dp minimum width keeps the middle column from shrinking when the label and value
        // are short.
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.widthIn(min = 120.dp)) {
            Text(libelle, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The value is displayed exactly as the caller formatted it, in yellow.
            Text(valeur, color = Telecommande.JAUNE, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        }
        Button(
            onClick = onPlus,
            modifier = Modifier.size(96.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = couleur, contentColor = texte)
        ) { Icon(Icons.Filled.Add, null, modifier = Modifier.size(44.dp)) }
    }
}
