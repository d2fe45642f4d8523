/*
 * Shows a live camera preview in a 4:3 box on the left, draws draggable framing rectangles over
 * it, and places camera controls in a column on the right. Each rectangle is kept in
 * FramingManager.config as fractions of the preview size. FramingRect and FoldMarker turn those
 * fractions into dp for drawing and dragging, and on every drag event turn them back into
 * fractions and pass them to a FramingManager update method. A masterView flag switches between
 * editing only the master crop and editing the fold line, two pages and header;
 * computeDetailsFromMaster runs when leaving master view. Both exit buttons run saveReaderConfig
 * before their callback.
 */
package org.belvinex.ui

import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.belvinex.camera.CaptureEngine
import org.belvinex.camera.FramingManager

/**
 * Keeps the UI state in remembered local variables and sends every change to CaptureEngine or
 * FramingManager right away. currentIndex is used only as the argument to saveReaderConfig.
 */
@Composable
fun FramingScreen(
    captureEngine: CaptureEngine,
    currentIndex: Int,
    onDone: () -> Unit,
    onStartCapture: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var masterView by remember { mutableStateOf(true) }
    var isGrayscale by remember { mutableStateOf(false) }
    
    // These three values are read from the engine once, when the screen first composes. After
    // that, only the controls below change them, and each control writes both the local state and
    // the engine.
    var zoomFactor by remember { mutableFloatStateOf(captureEngine.zoomLevel) }
    var focusValue by remember { mutableFloatStateOf(captureEngine.manualFocusDistance) }
    var exposureValue by remember { mutableFloatStateOf(captureEngine.currentExposure.toFloat()) }
    // detecting disables the auto-detect button while a capture is pending. detectionFailed shows
    // the red hint text. Both are reset at the start of each attempt.
    var detecting by remember { mutableStateOf(false) }
    var detectionFailed by remember { mutableStateOf(false) }
    
    // Read again on every composition. The rectangles below key their local dp state on the RectF
    // instances taken from here.
    val config = FramingManager.config
    val scrollState = rememberScrollState()
    
    // Contrast filter applied to the preview
    val colorMatrix = remember {
        // remember keeps one matrix instance across recompositions. It is passed to the preview
        // only while isGrayscale is true.
        ColorMatrix(floatArrayOf(
            -2f, 0f, 0f, 0f, 255f, // R
            0f, -2f, 0f, 0f, 255f, // G
            0f, 0f, 0f, 0f, 0f,    // B
            0f, 0f, 0f, 1f, 0f     // A
        ))
    }

    // The overlays are stacked in code order on top of the preview. Later siblings draw above
    // earlier ones and receive touches first.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize().background(Color.Black)
    ) {
        
        // Constrained 4:3 Preview area on the Left
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(4f / 3f)
                .align(Alignment.CenterStart)
                .background(Color.DarkGray)
        ) {
            // CameraPreview and each overlay fill this same 4:3 box. Fractions in the config
            // therefore map onto the preview's own width and height.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                CameraPreview(
                    captureEngine = captureEngine,
                    modifier = Modifier.fillMaxSize(),
                    rampingMatrix = if (isGrayscale) colorMatrix else null
                )
                
                // In master view, only the master crop is shown and editable.
                if (masterView) {
                    FramingRect(rect = config.masterCrop, label = "ZONE LIVRE", color = Color.Yellow, onUpdate = { newRect ->
                        FramingManager.updateMasterCrop(newRect)
                    })
                } else {
                    // Outside master view, the master crop is drawn faint and read-only as a
                    // reference. It has no handles and no label, and its onUpdate does nothing.
                    FramingRect(rect = config.masterCrop, label = "", color = Color.Yellow.copy(alpha = 0.3f), onUpdate = { _ -> }, readOnly = true)
                    
                    // Fold Line Marker (Draggable)
                    FoldMarker(config = config, onUpdate = { newX -> FramingManager.updateFoldX(newX) })
                    
                    // Each detail rectangle reports its new normalised bounds to its own
                    // FramingManager setter on every drag event.
                    FramingRect(rect = config.pageLeft, label = "PAGE G", color = Color(0xFFFFA500), onUpdate = { newRect ->
                        FramingManager.updatePageLeft(newRect)
                    })
                    FramingRect(rect = config.pageRight, label = "PAGE D", color = Color(0xFF006400), onUpdate = { newRect ->
                        FramingManager.updatePageRight(newRect)
                    })
                    FramingRect(rect = config.header, label = "EN-TÊTE", color = Color.Green, onUpdate = { newRect ->
                        FramingManager.updateHeader(newRect)
                    })
                }
            }
        }
        
        // Controls on the Right
        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .width(180.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Fixed Top Action Buttons
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // The save and the callback run in the same launched coroutine, in this order.
                // onStartCapture therefore fires only after saveReaderConfig returns.
                Button(
                    onClick = { scope.launch { saveReaderConfig(context, currentIndex); onStartCapture() } },
                    modifier = Modifier.weight(1.3f).height(45.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Magenta, contentColor = Color.White),
                    contentPadding = PaddingValues(0.dp)
                ) { Icon(Icons.Default.Check, null) }
                
                // Same sequence as the check button, but it ends with onDone.
                Button(
                    onClick = { scope.launch { saveReaderConfig(context, currentIndex); onDone() } },
                    modifier = Modifier.weight(1f).height(45.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Green, contentColor = Color.Black),
                    contentPadding = PaddingValues(0.dp)
                ) { Text("OK", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            }

            // Main Scrollable Content
            Column(
                modifier = Modifier.weight(1f).verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Camera Controls
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Only forwards the toggle; the torch state is not mirrored locally.
                    Button(onClick = { captureEngine.toggleTorch() }, modifier = Modifier.weight(1f).height(38.dp), contentPadding = PaddingValues(0.dp)) { Icon(Icons.Default.FlashOn, null, Modifier.size(18.dp)) }
                    // Flips whether the colour matrix is applied to the preview. The label reads
                    // "PHOTO" while the matrix is on and "JAUNE" while it is off.
                    Button(onClick = { isGrayscale = !isGrayscale }, modifier = Modifier.weight(1f).height(38.dp), contentPadding = PaddingValues(0.dp)) { Text(if (isGrayscale) "PHOTO" else "JAUNE", fontSize = 9.sp) }
                }
                
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Always passes lock = true. No control on this screen calls it with false.
                    Button(onClick = { captureEngine.lockCurrentFocus(lock = true) }, modifier = Modifier.weight(1f).height(38.dp), contentPadding = PaddingValues(0.dp)) { Icon(Icons.Default.Lock, null, Modifier.size(18.dp)) }
                    // computeDetailsFromMaster runs before the flip, and only when leaving master
                    // view. The pages and header are therefore derived from the current master
                    // crop. Returning to master view recomputes nothing.
                    Button(onClick = {
                        if (masterView) FramingManager.computeDetailsFromMaster()
                        masterView = !masterView 
                    }, modifier = Modifier.weight(1f).height(38.dp), contentPadding = PaddingValues(0.dp)) {
                        // The label names the view the button switches to.
                        Text(if (masterView) "DÉTAILS" else "ZONE", fontSize = 9.sp)
                    }
                }

                // Auto detection is offered only while the master crop is being edited.
                if (masterView) {
                    // Détection automatique du cadre master, uniquement en vue ZONE LIVRE.
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        // Flow: mark detecting, then ask the engine for a frame. The callback
                        // passes the bitmap and the current zoom level to
                        // detectAndApplyMasterCrop, then clears detecting. Disabling the button
                        // while detecting prevents overlapping capture requests. If the callback
                        // never runs, the button stays disabled.
                        Button(
                            onClick = {
                                detecting = true
                                detectionFailed = false
                                captureEngine.captureForFramingAnalysis { bitmap ->
                                    val ok = FramingManager.detectAndApplyMasterCrop(bitmap, captureEngine.zoomLevel)
                                    // Detection has finished with the bitmap by this point, so it
                                    // is recycled here. Nothing may use it after this line.
                                    bitmap.recycle()
                                    detecting = false
                                    // A false result from detection shows the hint below. It stays
                                    // visible until the next attempt clears it.
                                    detectionFailed = !ok
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(38.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.Cyan, contentColor = Color.Black),
                            contentPadding = PaddingValues(0.dp),
                            enabled = !detecting
                        ) {
                            Text(
                                text = if (detecting) "DÉTECTION..." else "DÉTECTION AUTO",
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    // The hint appears only in master view, because it sits inside the masterView
                    // branch.
                    if (detectionFailed) {
                        Text(
                            text = "Échec détection : ajuste le cadre à la main",
                            color = Color.Red,
                            fontSize = 8.sp
                        )
                    }
                }

                // Separates the action buttons from the continuous camera settings.
                Divider(thickness = 1.dp, color = Color.Gray)

                // Sliders
                Text("ZOOM: ${"%.1f".format(zoomFactor)}", color = Color.White, fontSize = 9.sp)
                // Every slider movement goes straight to setZoom. Moving from 1.0 to 2.5, for
                // example, sends each intermediate value along the way.
                Slider(
                    value = zoomFactor,
                    onValueChange = { zoomFactor = it; captureEngine.setZoom(it) },
                    valueRange = 1f..4f,
                    modifier = Modifier.height(28.dp),
                    colors = SliderDefaults.colors(thumbColor = Color.Magenta)
                )

                // Shown with two decimals so that each 0.05 step from the buttons is visible.
                Text("FOCUS: ${"%.2f".format(focusValue)}", color = Color.White, fontSize = 9.sp)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The step buttons clamp to the slider's own 0.8..3.3 range. For example, 0.82
                    // − 0.05 = 0.77, which is clamped to 0.8 and then sent to setManualFocus.
                    Button(
                        onClick = { focusValue = (focusValue - 0.05f).coerceIn(0.8f, 3.3f); captureEngine.setManualFocus(focusValue) },
                        modifier = Modifier.size(30.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) { Icon(Icons.Default.Remove, null, Modifier.size(14.dp)) }
                    // The slider sends each continuous value to the engine as it moves.
                    Slider(
                        value = focusValue,
                        onValueChange = { focusValue = it; captureEngine.setManualFocus(it) },
                        valueRange = 0.8f..3.3f,
                        modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(thumbColor = Color.Cyan)
                    )
                    Button(
                        onClick = { focusValue = (focusValue + 0.05f).coerceIn(0.8f, 3.3f); captureEngine.setManualFocus(focusValue) },
                        modifier = Modifier.size(30.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) { Icon(Icons.Default.Add, null, Modifier.size(14.dp)) }
                }

                // toInt truncates toward zero, so a slider value of −1.6 is displayed as −1.
                Text("EXPO: ${exposureValue.toInt()}", color = Color.White, fontSize = 9.sp)
                // The range is re-read on every composition. Its bounds set both the slider range
                // and the clamping of the step buttons.
                val range = captureEngine.exposureRange
                val minExp = range.lower.toFloat()
                val maxExp = range.upper.toFloat()
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Steps by 1 within [minExp, maxExp]. The engine receives the same truncated
                    // integer that the label shows.
                    Button(
                        onClick = { exposureValue = (exposureValue - 1f).coerceIn(minExp, maxExp); captureEngine.setExposure(exposureValue.toInt()) },
                        modifier = Modifier.size(30.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) { Icon(Icons.Default.Remove, null, Modifier.size(14.dp)) }
                    // The slider value stays a float for smooth dragging, but the engine always
                    // gets an integer. For example, 2.7 is sent as 2.
                    Slider(
                        value = exposureValue,
                        onValueChange = { exposureValue = it; captureEngine.setExposure(it.toInt()) },
                        valueRange = minExp..maxExp,
                        modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(thumbColor = Color.Yellow)
                    )
                    Button(
                        onClick = { exposureValue = (exposureValue + 1f).coerceIn(minExp, maxExp); captureEngine.setExposure(exposureValue.toInt()) },
                        modifier = Modifier.size(30.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) { Icon(Icons.Default.Add, null, Modifier.size(14.dp)) }
                }
            }
        }
    }
}

/**
 * Draws a dashed vertical line at config.foldX (a fraction of the preview width), spanning the
 * master crop's top to bottom. A round handle sits at the crop's vertical middle. Dragging the
 * handle moves the line horizontally within the crop's left and right edges and reports the new
 * fraction through onUpdate.
 */
@Composable
fun FoldMarker(config: FramingManager.FramingConfig, onUpdate: (Float) -> Unit) {
    val rect = config.masterCrop
    val foldX = config.foldX
    val density = androidx.compose.ui.platform.LocalDensity.current
    
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val pWidthDp = maxWidth.value
        val pHeightDp = maxHeight.value
        
        // The position is held in dp and reset whenever foldX changes. For example, foldX 0.5 in a
        // 400 dp wide box gives 200 dp.
        val currentPosXDp = remember(foldX) { mutableFloatStateOf(foldX * pWidthDp) }
        // top and bottom are converted to dp with the box height. They limit the line's vertical
        // extent and place the handle.
        val topDp = rect.top * pHeightDp
        val bottomDp = rect.bottom * pHeightDp
        
        // Dessins de la ligne de pli (Pointillé Rouge)
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Reads currentPosXDp, so the line redraws on each drag step without waiting for the
            // config to change.
            drawFoldLine(
                foldXDp = currentPosXDp.floatValue,
                topDp = topDp,
                bottomDp = bottomDp
            )
        }

        // The 40 dp circle is shifted by half its size (20) on both axes, so its centre sits on
        // the fold line at the crop's vertical midpoint.
        Box(
            modifier = Modifier
                .offset(x = (currentPosXDp.floatValue - 20f).dp, y = (topDp + (bottomDp - topDp)/2f - 20f).dp)
                .size(40.dp)
                .background(Color.Red.copy(alpha = 0.4f), CircleShape)
                .pointerInput(Unit) {
                    // Horizontal drag of the fold line, kept inside the master crop
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // dragAmount is in pixels, but the position is kept in dp, so each step is
                        // converted first.
                        val dx = with(density) { dragAmount.x.toDp().value }
                        // Clamped to the master crop's horizontal span. For example, with left
                        // 0.1, right 0.9 and a 400 dp width, the line stays between 40 and 360 dp.
                        currentPosXDp.floatValue = (currentPosXDp.floatValue + dx).coerceIn(rect.left * pWidthDp, rect.right * pWidthDp)
                        // Divided by the width to send a fraction back. For example, 200 dp in a
                        // 400 dp box sends 0.5.
                        onUpdate(currentPosXDp.floatValue / pWidthDp)
                    }
                }
        ) {
            // The label is centred in the handle.
            Text("PLI", Modifier.align(Alignment.Center), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Dessine la ligne verticale pointillée rouge indiquant la ligne de pliage.
 */
private fun DrawScope.drawFoldLine(foldXDp: Float, topDp: Float, bottomDp: Float) {
    // The inputs are dp values and are converted to pixels here. The dash intervals 10f, 10f are
    // given in pixels, so the dash pattern does not scale with screen density.
    drawLine(
        color = Color.Red,
        start = Offset(foldXDp.dp.toPx(), topDp.dp.toPx()),
        end = Offset(foldXDp.dp.toPx(), bottomDp.dp.toPx()),
        strokeWidth = 2.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
    )
}

/**
 * Draws a stroked rectangle from normalised bounds. Unless readOnly, it adds a centre handle that
 * moves the whole rectangle and a bottom-right handle that resizes it. Both handles edit four dp
 * states and report the result as fractions through notifyUpdate.
 */
@Composable
fun FramingRect(rect: RectF, label: String, color: Color, onUpdate: (RectF) -> Unit, readOnly: Boolean = false) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val pWidthDp = maxWidth.value
        val pHeightDp = maxHeight.value
        
        // Each edge is held in dp and keyed on the rect instance, so a new RectF from the caller
        // resets all four. For example, left 0.25 in a 400 dp box gives 100 dp.
        val left = remember(rect) { mutableFloatStateOf(rect.left * pWidthDp) }
        val top = remember(rect) { mutableFloatStateOf(rect.top * pHeightDp) }
        val right = remember(rect) { mutableFloatStateOf(rect.right * pWidthDp) }
        val bottom = remember(rect) { mutableFloatStateOf(rect.bottom * pHeightDp) }
        
        // The canvas reads the four states, so the outline follows every drag step.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Width and height are right − left and bottom − top. The corner handle keeps both at
            // zero or more.
            drawRect(
                color = color,
                topLeft = Offset(left.floatValue.dp.toPx(), top.floatValue.dp.toPx()),
                size = Size(
                    (right.floatValue - left.floatValue).dp.toPx(),
                    (bottom.floatValue - top.floatValue).dp.toPx()
                ),
                style = Stroke(width = 2.dp.toPx())
            )
        }
        
        // In read-only mode only the outline is drawn; no handle exists to start a drag.
        if (!readOnly) {
            // Center Handle
            Box(
                modifier = Modifier
                    .offset(
                        x = (left.floatValue + (right.floatValue - left.floatValue) / 2 - 25f).dp,
                        y = (top.floatValue + (bottom.floatValue - top.floatValue) / 2 - 25f).dp
                    )
                    .size(50.dp)
                    .background(color.copy(alpha = 0.2f), CircleShape)
                    .pointerInput(Unit) {
                        // Moves the whole rectangle
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            // Drag deltas arrive in pixels and are converted to dp to match the
                            // stored edges.
                            val dx = with(density) { dragAmount.x.toDp().value }
                            val dy = with(density) { dragAmount.y.toDp().value }
                            // Moving all four edges by the same delta keeps the rectangle's size
                            // unchanged while it is dragged.
                            left.floatValue += dx
                            right.floatValue += dx
                            top.floatValue += dy
                            bottom.floatValue += dy
                            // Reports after every drag event, not only when the gesture ends, so
                            // FramingManager follows the rectangle live.
                            notifyUpdate(readOnly, onUpdate, pWidthDp, pHeightDp, left, top, right, bottom)
                        }
                    }
            ) {
                // An empty label leaves the centre handle as a bare tinted circle.
                if (label.isNotEmpty()) {
                    Text(label, Modifier.align(Alignment.Center), color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Corner Handle
            Box(
                modifier = Modifier
                    .offset(x = (right.floatValue - 15f).dp, y = (bottom.floatValue - 15f).dp)
                    .size(30.dp)
                    .background(color, CircleShape)
                    .pointerInput(Unit) {
                        // Resizes the rectangle from its bottom-right corner
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            // Only right and bottom move, and each is kept at or beyond its
                            // opposite edge. For example, left 100, right 110 and a −30 dp drag
                            // gives 80, which is raised to 100, a zero-width rectangle.
                            right.floatValue = (right.floatValue + with(density) { dragAmount.x.toDp().value }).coerceAtLeast(left.floatValue)
                            bottom.floatValue = (bottom.floatValue + with(density) { dragAmount.y.toDp().value }).coerceAtLeast(top.floatValue)
                            // Sends the resized bounds as fractions after each resize step.
                            notifyUpdate(readOnly, onUpdate, pWidthDp, pHeightDp, left, top, right, bottom)
                        }
                    }
            )
        }
    }
}

/**
 * Converts the four dp edges back into fractions of the box. For example, l 100, t 60, r 300, b
 * 240 with pw 400 and ph 300 gives RectF(0.25, 0.2, 0.75, 0.8).
 */
internal fun notifyUpdate(readOnly: Boolean, onUpdate: (RectF) -> Unit, pw: Float, ph: Float, l: MutableFloatState, t: MutableFloatState, r: MutableFloatState, b: MutableFloatState) {
    // When readOnly is true, no RectF is built and onUpdate is not called.
    if (!readOnly) onUpdate(RectF(l.floatValue/pw, t.floatValue/ph, r.floatValue/pw, b.floatValue/ph))
}
