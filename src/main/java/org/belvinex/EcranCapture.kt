/*
 * Draws the live capture screen as a MainActivity extension, with the CameraPreview filling a
 * black Box and overlays stacked above it in drawing order. Data comes in from the capture
 * engine's two StateFlows and its pending-count callback, and from activity fields such as
 * guidageTexte and failureMessage. Buttons lead back out to engine calls and activity methods.
 * Timed LaunchedEffects clear the flash and banners by themselves, and a missing-pages dialog lets
 * the user tick pages to save for the active book. EcranCadrage hands the same engine to
 * FramingScreen and returns to live capture when it finishes.
 */
package org.belvinex

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.belvinex.db.PageEntity
import org.belvinex.ui.CameraPreview
import org.belvinex.ui.FramingScreen
import org.belvinex.ui.IllustrationCropScreen
import org.belvinex.ui.IllustrationSelectionDialog

/** Capture en direct : aperçu, consigne de guidage, boutons, bandeaux et dialogues de la capture. */
@Composable
fun MainActivity.EcranCapture() {
    // Without a capture engine the screen draws nothing, since every control below needs it.
    val engine = captureEngine ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiVisible = remember { mutableStateOf(true) }
    // Both values are seeded once from the engine. After that, lampe is kept in step by the LAMPE
    // button and syncTorchState, and enAttente by the callback registered below.
    val lampe = remember { mutableStateOf(engine.isTorchOn) }
    val enAttente = remember { mutableStateOf(engine.capturesEnAttente) }
    // collectAsState recomposes the screen on each emission, and the value then keys the
    // LaunchedEffects further down.
    val progres = engine.ocrProgressFlow.collectAsState().value
    val candidats = engine.illustrationCandidatesFlow.collectAsState().value
    // A non-null page opens IllustrationCropScreen over everything else; setting it back to null
    // closes it.
    val pageARecadrer = remember { mutableStateOf<PageEntity?>(null) }
    val manquantes = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val dialogueManquantes = remember { mutableStateOf(false) }

    // The value returned by ClearPendingBatchCountCallback is this effect's dispose result, so it
    // runs when the engine changes or the screen leaves composition.
    DisposableEffect(engine) {
        startTorchIfConfigured(engine)
        engine.setOnPendingBatchCountChanged { enAttente.value = it }
        ClearPendingBatchCountCallback(engine)
    }
    // This has the same shape: DisableAutoCaptureMode supplies the dispose result, which runs when
    // this screen goes away or the engine is replaced.
    DisposableEffect(engine) { DisableAutoCaptureMode(engine) }
    // Le compte Lite des vues est refait à l'ouverture : la limite tient dès la première photo.
    LaunchedEffect(engine) { recompterLiteOnIo() }
    LaunchedEffect(engine) { syncTorchState(engine, lampe) }
    // Fin d'un traitement page par page : pages manquantes (le bilan d'un lot et son voile sont ceux de Racine).
    LaunchedEffect(progres) { showMissingPagesIfNeeded(lotEnTraitement, progres, manquantes, dialogueManquantes) }
    // Runs again whenever the engine publishes a new candidate list, passing along the lot in
    // progress and the activity's dialog state.
    LaunchedEffect(candidats) {
        updateIllustrationDialog(candidats, lotEnTraitement, engine, illustrationsProposees, dialogueIllustrations)
    }
    // Keyed on the message, so each new warning is handled once; a null message does nothing.
    LaunchedEffect(framingWarningMessage) {
        if (framingWarningMessage != null) { announceFramingWarning(); clearFramingDrift() }
    }
    // The white flash lasts 150 ms, and because the flag is the key, setting it again after it
    // cleared starts a new flash.
    LaunchedEffect(showFlash) { if (showFlash) { delay(150); showFlash = false } }
    // A new message restarts the effect, so each banner gets its own full 4000 ms before it is
    // cleared.
    LaunchedEffect(duplicateBannerMessage) { if (duplicateBannerMessage != null) { delay(4000); duplicateBannerMessage = null } }
    // Clearing the failure also drops its tint colour, so the tinted overlay disappears together
    // with the banner.
    LaunchedEffect(failureMessage) { if (failureMessage != null) { delay(4000); failureMessage = null; failureFlashColor = null } }

    // Children of this Box are drawn in order, so later ones sit on top: preview, flash, tint,
    // text column, buttons, then dialogs and the crop screen.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The zoom detector is keyed on sharedZoom, so it restarts after each change and starts
        // from the current value; the tap detector, keyed on Unit, keeps running.
        Box(Modifier.fillMaxSize()
            .pointerInput(Unit) { detectUiVisibilityTaps(this, uiVisible) }
            .pointerInput(sharedZoom) { detectZoomGestures(this, sharedZoom, { sharedZoom = it }, engine, uiVisible) }
        ) { CameraPreview(engine, Modifier.fillMaxSize()) }
        if (showFlash) Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.6f)))
        failureFlashColor?.let { Box(Modifier.fillMaxSize().background(it.copy(alpha = 0.3f))) }
        Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            guidageTexte?.let { Text(it, color = Telecommande.JAUNE, fontSize = 30.sp, fontWeight = FontWeight.Bold) }
            if (guidageDetail.isNotEmpty()) Text(guidageDetail, color = Color.White, fontSize = 18.sp)
            // Shown only while photos wait for batch processing; a count of zero hides the line.
            if (enAttente.value > 0) Text("${enAttente.value} photo(s) en attente", color = Color.White, fontSize = 18.sp)
            duplicateBannerMessage?.let { Bandeau(it, Color(0xFFFF8C00)) }
            failureMessage?.let { Bandeau(it, Color.Red) }
            framingWarningMessage?.let { m ->
                Column(Modifier.background(Color.Black).padding(8.dp)) {
                    Text(m, color = Telecommande.JAUNE, fontSize = 18.sp)
                    // A recycled bitmap cannot be drawn, so the drift preview is skipped instead.
                    framingDriftBitmap?.takeUnless { it.isRecycled }?.let {
                        Image(it.asImageBitmap(), null, Modifier.height(120.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { recadrer() }) { Text("RECADRER") }
                        Button(onClick = { ignorerDerive() }) { Text("IGNORER") }
                    }
                }
            }
        }
        // uiVisible is changed by the gesture detectors on the preview; when false, this whole
        // button column is left out.
        if (uiVisible.value) {
            Column(Modifier.align(Alignment.CenterEnd).width(200.dp).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                BoutonCapture("PHOTO", Telecommande.VERT) { engine.onPedalPressed() }
                // The label reads engine.isTorchOn back after the toggle, so the check mark shows
                // the engine's state rather than a local guess.
                BoutonCapture(if (lampe.value) "LAMPE ✓" else "LAMPE", Color.DarkGray) {
                    engine.toggleTorch(); lampe.value = engine.isTorchOn
                }
                // lockCurrentFocus(false) clears the manual focus options and plays the autofocus
                // sound.
                BoutonCapture("MISE AU POINT", Color.DarkGray) { engine.lockCurrentFocus(false) }
                BoutonCapture("CADRE", Telecommande.BLEU) { recadrer() }
                BoutonCapture("TERMINER", Telecommande.ROUGE) { finDeCapture() }
                BoutonCapture("QUITTER", Telecommande.JAUNE) { allerAccueil() }
            }
        }
        // Picking an illustration closes this dialog and opens the crop screen for that page;
        // skipping or closing only hides the dialog.
        if (dialogueIllustrations.value) {
            IllustrationSelectionDialog(illustrationsProposees.value,
                onIllustrationSelected = { pageARecadrer.value = it; dialogueIllustrations.value = false },
                onAllSkipped = { dialogueIllustrations.value = false },
                onClose = { dialogueIllustrations.value = false })
        }
        pageARecadrer.value?.let { page ->
            IllustrationCropScreen(page,
                onCropSaved = { p -> scope.launch { saveCroppedIllustration(ctx, p, pageARecadrer) } },
                onCancel = { pageARecadrer.value = null })
        }
        if (dialogueManquantes.value) {
            // Created inside the if, so the ticks are forgotten each time the dialog closes, and
            // every page starts unticked when it reopens.
            val voulues = remember { mutableStateMapOf<Int, Boolean>() }
            // ENREGISTRER saves the ticks only when the active book has an id. Plus tard and
            // dismissing just close the dialog and leave manquantes as it was.
            AlertDialog(
                onDismissRequest = { dialogueManquantes.value = false },
                title = { Text("Pages manquantes détectées") },
                text = {
                    Column {
                        // Pages are listed in ascending order. A missing key counts as unticked,
                        // and a click flips it: absent → true → false.
                        manquantes.value.sorted().forEach { n ->
                            Text((if (voulues[n] == true) "☑ " else "☐ ") + "Page $n absente du livre",
                                Modifier.clickable { voulues[n] = voulues[n] != true }.padding(6.dp), fontSize = 18.sp)
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        dialogueManquantes.value = false
                        activeBook?.id?.let { id -> scope.launch { saveMissingPages(ctx, id, voulues) } }
                    }) { Text("ENREGISTRER") }
                },
                dismissButton = { TextButton(onClick = { dialogueManquantes.value = false }) { Text("Plus tard") } }
            )
        }
    }
}

/** Cadrage ouvert par CADRE ou RECADRER : enregistré pour le livre actif, puis retour à la capture. */
@Composable
fun MainActivity.EcranCadrage() {
    // The book id falls back to the engine's bookId when no book is active. Finishing and starting
    // capture both return to live capture.
    val engine = captureEngine ?: return
    FramingScreen(engine, activeBook?.id ?: engine.bookId,
        onDone = { isFramingMode = false; isLiveCaptureMode = true },
        onStartCapture = { isFramingMode = false; isLiveCaptureMode = true })
}

@Composable
private fun Bandeau(texte: String, couleur: Color) {
    // Full-width strip with white 18 sp text on the given colour.
    Text(texte, Modifier.fillMaxWidth().background(couleur).padding(8.dp), color = Color.White, fontSize = 18.sp)
}

@Composable
private fun BoutonCapture(texte: String, couleur: Color, onClick: () -> Unit) {
    // Every capture button is full width and 56 dp high, so the column reads as a stack of equal
    // bars.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().height(56.dp),
        colors = ButtonDefaults.buttonColors(containerColor = couleur, contentColor = BoutonBande(texte, couleur, onClick).texte)) {
        Text(texte, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
