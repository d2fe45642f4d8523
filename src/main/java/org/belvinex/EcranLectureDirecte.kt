/*
 * While directReadingText is null this screen shows the camera preview, with a yellow page frame
 * in single-page mode. Once text exists, it shows either that text or a bitmap, chosen by the
 * local panel state. The preview size is stored in apercuLoupeAudio on each layout, so
 * cadrePageApercu can size the frame. The button row drives the read and reread cycle, starts a
 * new capture and switches modes. It also toggles colour inversion, which is saved in Reglages and
 * applied both to the text colours and as a ColorFilter on images.
 */
package org.belvinex

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.belvinex.ui.CameraPreview

/** Loupe audio : une photo lue aussitôt à voix haute, puis son texte ou son image à l'écran. */
@Composable
fun MainActivity.EcranLectureDirecte() {
    val engine = captureEngine ?: return
    // Panel shown once text exists. TEXTE and VERIFY are tested here, and any other value shows
    // directReadingBitmap.
    val panneau = remember { mutableStateOf(PanneauDirectReading.TEXTE) }
    val zoomTexte = remember { mutableFloatStateOf(1f) }
    // Image zoom and pan start again at 1 and no offset each time the screen enters composition.
    val zoomImage = remember { mutableStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    val inverse = if (loupeAudioInverse)
        // Each colour channel c becomes 255 − c with alpha unchanged, so white paper turns black
        // and black ink turns white.
        ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)))
    else null
    val texte = directReadingText
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when {
            // onSizeChanged stores the preview size for cadrePageApercu. Before the first layout
            // the width is 0, which the check below waits for.
            texte == null -> Box(Modifier.fillMaxSize().onSizeChanged { apercuLoupeAudio = it }) {
                CameraPreview(engine, Modifier.fillMaxSize())
                // Cadre de la page unique dans l'aperçu.
                if (loupeAudioPageUnique && apercuLoupeAudio.width > 0) {
                    // cadrePageApercu gives sizes in pixels, which are converted to dp with the
                    // current density before sizing the centred frame.
                    val (l, h) = cadrePageApercu(apercuLoupeAudio.width.toFloat(), apercuLoupeAudio.height.toFloat())
                    with(LocalDensity.current) {
                        Box(Modifier.align(Alignment.Center).size(l.toDp(), h.toDp()).border(3.dp, Telecommande.JAUNE))
                    }
                }
            }
            // Pinch zoom and tap handling come before verticalScroll in the chain. The tap
            // detector is keyed on the bitmap, so it restarts with the newest photo.
            panneau.value == PanneauDirectReading.TEXTE -> Column(Modifier.fillMaxSize()
                .pointerInput(Unit) { directReadingLoupe(zoomTexte) }
                .pointerInput(directReadingBitmap) { directReadingTapGesture(directReadingBitmap, panneau) }
                .verticalScroll(rememberScrollState()).padding(16.dp, 72.dp, 16.dp, 16.dp)) {
                // Blank halves are dropped and the rest joined by a blank line, so a left half of
                // "" and a right half of "abc" give "abc".
                Text(listOf(texte.gauche, texte.droite).filter { it.isNotBlank() }.joinToString("\n\n"),
                    color = if (loupeAudioInverse) Color.Black else Color.White, fontSize = (28 * zoomTexte.floatValue).sp,
                    modifier = Modifier.background(if (loupeAudioInverse) Color.White else Color.Black))
            }
            else -> {
                // VERIFY shows the verification bitmap; every other non-text panel shows the
                // reading photo.
                val bmp = if (panneau.value == PanneauDirectReading.VERIFY) directReadingVerifyBitmap else directReadingBitmap
                Box(Modifier.fillMaxSize()
                    .pointerInput(Unit) { directReadingZoomPan(zoomImage, pan) }
                    .pointerInput(Unit) { directReadingTextTap(panneau, zoomImage, pan) }) {
                    // A recycled bitmap cannot be drawn, so the image is skipped.
                    bmp?.takeUnless { it.isRecycled }?.let {
                        Image(it.asImageBitmap(), null, Modifier.fillMaxSize().graphicsLayer(
                            scaleX = zoomImage.value, scaleY = zoomImage.value,
                            translationX = pan.value.x, translationY = pan.value.y), colorFilter = inverse)
                    }
                }
            }
        }
        Column(Modifier.fillMaxWidth().padding(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                BoutonLoupe(if (texte == null) "LIRE" else "RELIRE", Telecommande.VERT) {
                    if (texte == null) performDirectReading() else lireTexteLoupeAudio()
                }
                // Speech is stopped before the current result is released. The panel goes back to
                // TEXTE, so the next result opens on its text.
                if (texte != null) BoutonLoupe("NOUVELLE", Telecommande.BLEU) {
                    ttsManager?.stop(); libererLectureDirecte(); nouvelleCaptureLoupeAudio()
                    panneau.value = PanneauDirectReading.TEXTE
                }
                BoutonLoupe(if (isDirectReadingVisualMode) "IMAGE" else "TEXTE", Color.DarkGray) {
                    isDirectReadingVisualMode = !isDirectReadingVisualMode
                }
                if (directReadingVerifyBitmap != null) BoutonLoupe("VERIFY", Color.DarkGray) { panneau.value = PanneauDirectReading.VERIFY }
                BoutonLoupe("◐", Color.DarkGray) {
                    // Saved in Reglages right away, so the choice outlasts this screen.
                    loupeAudioInverse = !loupeAudioInverse
                    Reglages.loupeAudioInverse = loupeAudioInverse
                }
                BoutonLoupe(if (loupeAudioPageUnique) "1 PAGE" else "2 PAGES", Color.DarkGray) { basculerPageUniqueLoupeAudio() }
                BoutonLoupe("X", Telecommande.ROUGE) { allerAccueil() }
            }
            // The status line is shown only when non-empty.
            if (directReadingStatus.isNotEmpty()) Text(directReadingStatus, color = Telecommande.JAUNE, fontSize = 22.sp,
                fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun BoutonLoupe(texte: String, couleur: Color, onClick: () -> Unit) {
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = couleur, contentColor = Color.White)) {
        Text(texte, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
