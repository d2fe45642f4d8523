package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.belvinex.camera.CaptureEngine
import org.belvinex.db.AppDatabase
import org.belvinex.display.TtsManager

class MainActivity : ComponentActivity() {
    private lateinit var db: AppDatabase
    var captureEngine: CaptureEngine? = null
    private var ttsManager: TtsManager? = null

    // État du guidage de la capture : vue visée, photos prises et pages déjà signalées.
    private var guidageVue: List<Int>? = null
    private val guidagePhotos = java.util.ArrayList<List<Int>>()
    private val guidageSignales = HashSet<Int>()

    private var guidageResultats = 0

    // Saisie des pages manquantes après un bilan de lot.
    private var guidageRattrapage = false
    private var rattrapageListe: List<Int>? = null

    // Bilan de fin de lot : photos, pages, plage de folios et pages manquantes.
    private class BilanLot(val photos: Int, val pages: Int, val de: Int?, val a: Int?, val manquantes: List<Int>)

    suspend fun preparerBilanLot(photos: Int, pagesLot: Int) {
        val entity = activeBook ?: return
        pagesList = withContext(Dispatchers.IO) { db.pageDao().getPagesByBook(entity.id) }
        /**
         * Pages with no recognised folio are left out of the range and of the missing-page check.
         */
        val folios = pagesList.mapNotNull { folioDe(it) }
        val dernier = folios.maxOrNull()
        // Sans dernière page reconnue, pas de détection des manquantes
        val manquantes = dernier?.let { manquantes(entity, pagesList, it) } ?: emptyList()
        val bilan = BilanLot(
            photos = photos,
            pages = pagesLot,
            de = entity.premierFolio ?: folios.minOrNull(),
            a = dernier,
            manquantes = manquantes
        )
        // Le compte de pages parlé est celui du lot photographié, pas de tout l'ouvrage
        val liste = if (bilan.de != null && bilan.a != null)
            " Pages ${bilan.de} à ${bilan.a}." else ""
        if (manquantes.isEmpty()) {
            // Rien à saisir : retour à l'accueil, sans dialogue à fermer
            allerAccueil()
            // Singular for 0 or 1: "1 page", "2 pages".
            ttsManager?.speak("Capture traitée : $pagesLot page${if (pagesLot > 1) "s" else ""}.$liste Aucune page manquante.")
        } else {
            // The report is kept only when pages are missing, so the dialogue's choice always has
            // something to enter.
            bilanLot = bilan
            ttsManager?.speak(
                "Capture traitée : $pagesLot page${if (pagesLot > 1) "s" else ""}.$liste " +
                        if (manquantes.isEmpty()) "Aucune page manquante."
                        else "Il manque ${manquantes.size} page${if (manquantes.size > 1) "s" else ""}" +
                                (if (manquantes.size <= 6) " : ${manquantes.joinToString(", ")}" else "") +
                                ". Bouton vert : les saisir. Bouton rouge : terminer."
            )
        }
    }

    private fun saisirManquantes() {
        val bilan = bilanLot ?: return
        // The report is cleared first, so a second tap finds null and does nothing.
        bilanLot = null
        if (bilan.manquantes.isEmpty()) {
            allerAccueil()
            return
        }
        // Capture settings are applied only when entering live mode, not again if it is already
        // on.
        if (!isLiveCaptureMode) {
            appliquerReglagesCapture()
            isLiveCaptureMode = true
        }
        // Remise à zéro du guidage, puis visée des pages manquantes en capture automatique
        guidageTexte = null
        guidageDetail = ""
        guidageVue = null
        guidagePhotos.clear()
        guidageResultats = 0
        guidageSignales.clear()
        captureEngine?.setAutoCaptureMode(true)
        // The missing list and the catch-up flag are set before viserPage runs.
        rattrapageListe = bilan.manquantes
        guidageRattrapage = true
        viserPage(null, dire = false)
        // Nothing is spoken if viserPage left no view set.
        guidageVue?.let { vue ->
            ttsManager?.speak(
                "Saisie des pages manquantes. Ouvrez le livre ${phraseVue(vue)}. " +
                        "Première photo avec le bouton PHOTO, les suivantes partent seules."
            )
        }
    }

    private fun terminerBilan() {
        bilanLot = null
        allerAccueil()
    }

    @Composable
    private fun DialogueBilanLot(bilan: BilanLot) {
        // Dismissing the dialogue ends the report the same way as the red button.
        Dialog(onDismissRequest = { terminerBilan() }) {
            Column {
                Text("Capture traitée : ${bilan.pages} page${if (bilan.pages > 1) "s" else ""}")
                Text("Il manque ${bilan.manquantes.size} page${if (bilan.manquantes.size > 1) "s" else ""}")
                Button(
                    onClick = { saisirManquantes() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Green)
                ) {
                    Text("Saisir les pages manquantes")
                }
                Button(
                    onClick = { terminerBilan() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {
                    Text("Terminer")
                }
            }
        }
    }
}
