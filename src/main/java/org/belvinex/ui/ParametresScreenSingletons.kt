/*
 * Provides the settings screen's composable pieces as values of one object: short text labels for
 * buttons, plus two settings panels built from the Titre, Choix, Interrupteur and Note helpers.
 * Each panel control keeps a remembered copy of one Reglages field, reading it once when first
 * composed. On each change it writes the new value both to that copy, which redraws the selection,
 * and to Reglages. Because remember has no key, a change made to Reglages elsewhere while the
 * panel is shown does not appear until the panel is composed again.
 */
package org.belvinex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.belvinex.Reglages

// Contenus composables partagés par l'écran des paramètres.
internal object ParametresScreenSingletons {
  /**
   * Button labels take a RowScope receiver so they can be passed directly as the content of a
   * Material Button.
   */
  val boutonEcouter: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("ÉCOUTER", fontSize = 13.sp)
  }

  val reglagesCapture: @Composable() () -> Unit = @Composable {
    var auto by remember { mutableStateOf(Reglages.autoParDefaut) }
    Titre("Déclenchement à l'ouverture de la capture")
    Choix(
    "Manuel (bouton PHOTO, touche OK)",
    selectionne = !auto,
    onClick = { auto = false; Reglages.autoParDefaut = false }
    )
    Choix(
    "Automatique (page tournée, cadrage bon) — traitement par lot",
    selectionne = auto,
    onClick = { auto = true; Reglages.autoParDefaut = true }
    )
    // A delay is highlighted only when it exactly equals one of the five listed values, so a
    // stored value such as 1200 leaves every option unselected.
    var delai by remember { mutableStateOf(Reglages.delaiStabilisationMs) }
    Titre("Photo automatique : page immobile depuis")
    listOf(
    500L to "0,5 s (rapide)",
    1000L to "1 s",
    1500L to "1,5 s (conseillé)",
    2000L to "2 s",
    3000L to "3 s (pages difficiles à poser à plat)"
    ).forEach { (ms, libelle) ->
    Choix(libelle, selectionne = delai == ms, onClick = {
    delai = ms; Reglages.delaiStabilisationMs = ms
    })
    }
    var lot by remember { mutableStateOf(Reglages.lotParDefaut) }
    Titre("Traitement des photos")
    Choix(
    "Page par page (chaque photo traitée aussitôt)",
    selectionne = !lot,
    onClick = { lot = false; Reglages.lotParDefaut = false }
    )
    Choix(
    "Par lot (traitées à FIN DE CAPTURE)",
    selectionne = lot,
    onClick = { lot = true; Reglages.lotParDefaut = true }
    )
    var sonTrait by remember { mutableStateOf(Reglages.sonTraitement) }
    Titre("Son pendant le traitement")
    // One option per enum constant, in declaration order, labelled with its libelle.
    Reglages.SonTraitement.values().forEach { mode ->
    Choix(
    mode.libelle,
    selectionne = sonTrait == mode,
    onClick = { sonTrait = mode; Reglages.sonTraitement = mode }
    )
    }
    var notes by remember { mutableStateOf(Reglages.notesProgression) }
    Interrupteur(
    "Une note par page traitée, un accord à la fin",
    notes
    ) { notes = it; Reglages.notesProgression = it }
    var illustrations by remember { mutableStateOf(Reglages.rechercheIllustrations) }
    Titre("Illustrations")
    Interrupteur(
    "Rechercher les illustrations après le traitement (plus long)",
    illustrations
    ) { illustrations = it; Reglages.rechercheIllustrations = it }
    var miseAuPoint by remember { mutableStateOf(Reglages.boutonMiseAuPoint) }
    Titre("Boutons")
    Interrupteur(
    "Bouton MISE AU POINT (téléphone et TV)",
    miseAuPoint
    ) { miseAuPoint = it; Reglages.boutonMiseAuPoint = it }
  }

  val reglagesPriseDeVue: @Composable() () -> Unit = @Composable {
    Note("Réglés une fois pour la hauteur du support et l'éclairage ; appliqués à l'ouverture de la capture.")
    var zoom by remember { mutableFloatStateOf(Reglages.zoom) }
    // With steps = 11, the range 1..4 splits into 12 intervals, giving 13 positions a quarter
    // apart. The handler snaps drags the same way: 2.37 × 4 = 9.48 rounds to 9, giving 2.25. The
    // format call uses the default locale, so a French device shows ×2,25.
    Titre("Zoom : ×" + "%.2f".format(zoom))
    // Zoom arrondi au quart le plus proche.
    Slider(value = zoom, onValueChange = {
    zoom = (it * 4).roundToInt() / 4f; Reglages.zoom = zoom
    }, valueRange = 1f..4f, steps = 11)
    // Exposure is held as a Float only for the Slider. Fifteen steps over -8..8 give 17 integer
    // positions. Each drag value is rounded, so 2.6 becomes 3, before it is saved as an Int.
    var exposition by remember { mutableFloatStateOf(Reglages.exposition.toFloat()) }
    Titre("Exposition : ${exposition.roundToInt()}")
    Slider(value = exposition, onValueChange = {
    exposition = it.roundToInt().toFloat(); Reglages.exposition = exposition.toInt()
    }, valueRange = -8f..8f, steps = 15)
    var lampe by remember { mutableStateOf(Reglages.lampeAuDemarrage) }
    Interrupteur("Lampe allumée en capture", lampe) {
    lampe = it; Reglages.lampeAuDemarrage = it
    }
  }

  /**
   * Same 15 sp size as the OUI, EFFACER and NON labels; of these three, only NON is not bold.
   */
  val boutonEffacer: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("EFFACER LES PAGES DE CE LIVRE", fontSize = 15.sp, fontWeight = FontWeight.Bold)
  }

  val boutonOuiEffacer: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("OUI, EFFACER", fontSize = 15.sp, fontWeight = FontWeight.Bold)
  }

  val boutonNon: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("NON", fontSize = 15.sp)
  }

  val boutonRetirer: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("RETIRER", fontSize = 14.sp, fontWeight = FontWeight.Bold)
  }

  val boutonFermer: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("FERMER", fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }
}
