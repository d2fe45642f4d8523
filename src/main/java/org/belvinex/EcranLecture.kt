/*
 * Shows the active book's current page either as its stored image or as its body text, with the
 * word being spoken highlighted. Per-book display settings live in float states keyed on the book
 * id. A DisposableEffect owns their saving and rereads the book on leave, while zoom changes start
 * a delayed save. Gestures on the outer Box zoom, toggle text and image, and turn pages, and key
 * actions arrive through readerPendingKeyAction. A SideEffect publishes what is displayed in
 * affichageLecture, and the top row offers page turns, speech, mode switch, recapture and a
 * layered return.
 */
package org.belvinex

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch
import org.belvinex.ui.DetectReaderPageSwipes
import org.belvinex.ui.DetectReaderTaps
import org.belvinex.ui.DetectReaderZoom
import org.belvinex.ui.ReaderKeyAction
import org.belvinex.ui.ReaderSettingsDisposableEffect
import org.belvinex.ui.SaveDisplaySettingsAfterDelay

/** Lecture : texte ou image de la page, pages tournées au geste, lecture à voix haute avec le mot dit surligné. */
@Composable
fun MainActivity.EcranLecture() {
    val livre = activeBook ?: return
    val ctx = LocalContext.current
    // true shows the text and false the page image; taps, the IMAGE/TEXTE button and key actions
    // all flip it.
    val texte = remember { mutableStateOf(true) }
    val uiVisible = remember { mutableStateOf(true) }
    // Réglages d'affichage du livre, enregistrés à chaque changement et en quittant la lecture.
    val gain = remember(livre.id) { mutableFloatStateOf(livre.contrastLevel) }
    // Keyed on the book id, so opening another book re-seeds every setting from its entity instead
    // of keeping the previous book's values.
    val pointNoir = remember(livre.id) { mutableFloatStateOf(livre.whiteThreshold) }
    val zoomTexte = remember(livre.id) { mutableFloatStateOf(livre.textZoomLevel) }
    val zoomImage = remember(livre.id) { mutableFloatStateOf(livre.imageZoomLevel) }
    DisposableEffect(livre.id) {
        val enregistrement = ReaderSettingsDisposableEffect(ctx, livre.id, gain, pointNoir, zoomTexte, zoomImage)
        // Le livre actif est relu une fois ses réglages enregistrés : la lecture rouverte les reprend.
        onDispose { enregistrement.dispose(); lifecycleScope.launch { refreshActiveBook(livre.id) } }
    }
    // Only the two zoom values are keys. Each zoom change cancels the running call and starts a
    // new one, while changes to gain or black point do not start it.
    LaunchedEffect(zoomTexte.floatValue, zoomImage.floatValue) {
        SaveDisplaySettingsAfterDelay(this, ctx, livre.id, gain, pointNoir, zoomTexte, zoomImage)
    }
    // Restarted on each page change, which cancels the previous run first.
    LaunchedEffect(currentPageIdx) { memoriserPageLueAfterDelay() }
    LaunchedEffect(readerPendingKeyAction) {
        when (readerPendingKeyAction) {
            ReaderKeyAction.REQUEST_TEXT_MODE -> texte.value = true
            ReaderKeyAction.REQUEST_IMAGE_MODE -> texte.value = false
            null -> {}
        }
        // Resetting to null consumes the action so the same key can set it again. That reset
        // reruns this effect, where the null branch does nothing.
        readerPendingKeyAction = null
    }
    // Null when currentPageIdx is out of range, in which case neither image nor text is drawn.
    val page = pagesList.getOrNull(currentPageIdx)
    // Ce que montre la lecture, pour l'écran sans fil (majEcranSansFil).
    SideEffect { affichageLecture = MainActivity.AffichageLecture(texte.value, gain = gain.floatValue, pointNoir = pointNoir.floatValue) }

    Box(Modifier.fillMaxSize().background(Color.Black)
        .pointerInput(Unit) { DetectReaderZoom(0.5f, 3f, 1f, 6f, texte, zoomTexte, zoomImage, uiVisible) }
        .pointerInput(Unit) { DetectReaderTaps({ texte.value = !texte.value }, uiVisible) }
        // Le dernier modificateur voit le geste le premier : un glissé horizontal tourne la page avant que le zoom ne le prenne.
        .pointerInput(Unit) { DetectReaderPageSwipes({ navigationDistante("page-") }, { navigationDistante("page+") }) }
    ) {
        // An image is used only in image mode and when the file exists. Otherwise the text branch
        // runs, so a missing file still shows the page text.
        val image = page?.pageImagePath?.takeIf { !texte.value && File(it).exists() }
        if (image != null) {
            // Decoded once per path. If decoding fails, the screen stays black rather than falling
            // back to text.
            val bmp = remember(image) { BitmapFactory.decodeFile(image) }
            if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize()
                .graphicsLayer(scaleX = zoomImage.floatValue, scaleY = zoomImage.floatValue))
        } else if (page != null) {
            // Le mot que dit la voix, surligné dans le texte de la page.
            val rang = rangMotParle()
            val corps = buildAnnotatedString {
                append(page.bodyText)
                // Words are runs of non-space characters. For example, "Le chat dort" with rang 1
                // styles "chat", whose range is 3..6, so the style ends at 7. A rang past the last
                // word highlights nothing.
                Regex("""\S+""").findAll(page.bodyText).elementAtOrNull(rang)?.let {
                    addStyle(SpanStyle(background = Telecommande.JAUNE, color = Color.Black), it.range.first, it.range.last + 1)
                }
            }
            // The font size is 26 sp times the zoom, so 1.5 gives 39 sp. The 72 dp top padding
            // keeps the text below the button row drawn over it.
            Text(corps, Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp, 72.dp, 16.dp, 16.dp),
                color = Color.White, fontSize = (26 * zoomTexte.floatValue).sp)
        }
        if (uiVisible.value) {
            Row(Modifier.fillMaxWidth().background(Color.Black).horizontalScroll(rememberScrollState()).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // When folioDe gives null, the label falls back to "Page sans numéro".
                Text(page?.let { folioDe(it) }?.let { "Page $it" } ?: "Page sans numéro",
                    color = Telecommande.JAUNE, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                BoutonLecture("◀") { navigationDistante("page-") }
                BoutonLecture("▶") { navigationDistante("page+") }
                BoutonLecture(if (isTtsSpeaking) "STOP" else "LIRE") { navigationDistante("lire-page") }
                BoutonLecture(if (texte.value) "IMAGE" else "TEXTE") { texte.value = !texte.value }
                BoutonLecture("RECAPTURER") { recapturerPage() }
                BoutonLecture("RETOUR") {
                    // retourCaptureApresLecture returns true when it handled the return. Otherwise
                    // the reader goes back to the captures if it was opened from one, or else
                    // home.
                    if (!retourCaptureApresLecture()) {
                        if (lectureDepuisCliche != null) retourClichesApresLecture() else allerAccueil()
                    }
                }
            }
        }
    }
}

@Composable
private fun BoutonLecture(texte: String, onClick: () -> Unit) {
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray, contentColor = Color.White)) {
        Text(texte, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
