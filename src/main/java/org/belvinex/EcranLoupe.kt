/*
 * Shows the live camera preview at the shared zoom as a magnifier, optionally passed through a
 * colour matrix that turns the page into yellow on black. The matrix is rebuilt on every
 * composition from loupeNoir. It is handed on through emitFilterChange into filtre only when the
 * inversion flag or the black point changes. The +/− buttons and the pinch detector both update
 * sharedZoom and push it to the engine. The settings button toggles a black-point slider whose
 * value is saved to Reglages on each move.
 */
package org.belvinex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import org.belvinex.ui.CameraPreview

/** Loupe : image agrandie de la caméra, couleurs inversées (encre jaune sur noir) et point noir réglable. */
@Composable
fun MainActivity.EcranLoupe() {
    val engine = captureEngine ?: return
    val uiVisible = remember { mutableStateOf(true) }
    // Copied from the activity flag on every composition, so the state passed to emitFilterChange
    // matches loupeInverse.
    val inverse = remember { mutableStateOf(loupeInverse) }
    inverse.value = loupeInverse
    val filtre = remember { mutableStateOf<ColorMatrix?>(null) }
    // Inversé : le blanc du papier devient noir, l'encre jaune ; le point noir renforce le contraste.
    val pente = 255f / (255f - loupeNoir.coerceIn(0, 200))
    // Red and green become 255 − pente × value, blue is zeroed and alpha is kept. Dark ink
    // therefore becomes yellow (255, 255, 0) and white paper becomes black.
    val jaune = floatArrayOf(-pente, 0f, 0f, 0f, 255f, 0f, -pente, 0f, 0f, 255f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)
    LaunchedEffect(loupeInverse, loupeNoir) { emitFilterChange({ filtre.value = it }, jaune, inverse) }
    // A sharedZoom below 1 is taken as unset and replaced by the engine's own zoom.
    LaunchedEffect(engine) { if (sharedZoom < 1f) sharedZoom = engine.zoomLevel }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Box(Modifier.fillMaxSize()
            .pointerInput(sharedZoom) { detectZoomGestures(this, sharedZoom, { sharedZoom = it }, engine, uiVisible) }
        ) { CameraPreview(engine, Modifier.fillMaxSize(), filtre.value) }
        Column(Modifier.fillMaxWidth().padding(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Steps of 0.25 are capped at 6, so 5.9 becomes 6; setZoom may clamp further to
                // the camera's own range.
                BoutonLoupe("+", Color.DarkGray) { sharedZoom = (sharedZoom + 0.25f).coerceAtMost(6f); engine.setZoom(sharedZoom) }
                // The floor is 1, so 1.1 becomes 1.
                BoutonLoupe("−", Color.DarkGray) { sharedZoom = (sharedZoom - 0.25f).coerceAtLeast(1f); engine.setZoom(sharedZoom) }
                BoutonLoupe("◐", Color.DarkGray) { loupeInverse = !loupeInverse; Reglages.loupeInverse = loupeInverse }
                // Opens the black-point panel, or closes whichever panel is open.
                BoutonLoupe("⚙", Color.DarkGray) { if (reglageLoupe == null) ouvrirReglageLoupe("noir") else reglageLoupe = null }
                BoutonLoupe("X", Telecommande.ROUGE) { allerAccueil() }
            }
            if (reglageLoupe == "noir") {
                Text("Point noir $loupeNoir", color = Color.White, fontSize = 18.sp)
                // The slider's float is truncated by toInt, so 57.8 becomes 57, and the value is
                // saved to Reglages on every move.
                Slider(loupeNoir.toFloat(), { loupeNoir = it.toInt(); Reglages.loupePointNoir = loupeNoir }, valueRange = 0f..200f)
            }
        }
    }
}
