/*
 * Shows a page image and lets the user drag a crop rectangle over it, then saves the selected area
 * as an illustration. The rectangle is kept as fractions of the image (0 to 1), so drag deltas,
 * the on-screen frame, the corner handles and the pixel crop all scale the same values by
 * different sizes. Each change to the rectangle recomputes a cropped bitmap, which is shown both
 * inside the frame and as a strip in the footer. Validating hands that bitmap to
 * IllustrationManager on a coroutine, then reports the updated page or falls back to cancel.
 */
package org.belvinex.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch
import org.belvinex.db.PageEntity
import org.belvinex.ocr.IllustrationManager

@Composable
fun IllustrationCropScreen(
    page: PageEntity,
    onCropSaved: (PageEntity) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // The scope is tied to this composable, so a save still running when the screen leaves
    // composition is cancelled with it.
    val coroutineScope = rememberCoroutineScope()

    // Charger l'image originale de la page
    val bitmap = remember(page.pageImagePath) {
        // Decoded once per image path; a null path, a missing file or a file BitmapFactory cannot
        // decode leaves bitmap null, which selects the error screen below.
        page.pageImagePath?.let { path ->
            if (File(path).exists()) {
                BitmapFactory.decodeFile(path)
            } else null
        }
    }

    // State pour le rectangle de crop (en pourcentage: 0-1)
    // Initialement: 80% du centre
    var cropRect by remember { mutableStateOf(Rect(0.1f, 0.1f, 0.9f, 0.9f)) }
    // Set once at drag start and cleared at drag end; while it is null, drag events leave the
    // rectangle unchanged.
    var dragMode by remember { mutableStateOf<String?>(null) } // NW, NE, SW, SE, MOVE

    // Preview du crop en temps réel
    val croppedBitmap = remember(bitmap, cropRect) {
        // Recomputed on every rectangle change. For 0.1..0.9 on a 1000x800 bitmap this gives
        // x=100, y=80, right=900, bottom=720, so an 800x640 crop.
        bitmap?.let {
            val cropX = (cropRect.left * it.width).toInt().coerceIn(0, it.width)
            val cropY = (cropRect.top * it.height).toInt().coerceIn(0, it.height)
            val cropRight = (cropRect.right * it.width).toInt().coerceIn(0, it.width)
            val cropBottom = (cropRect.bottom * it.height).toInt().coerceIn(0, it.height)
            // The minimum of 1 keeps createBitmap from getting a zero width or height when two
            // edges round to the same pixel.
            val cropWidth = (cropRight - cropX).coerceAtLeast(1)
            val cropHeight = (cropBottom - cropY).coerceAtLeast(1)
            // Any exception from createBitmap, for example an area reaching past the bitmap edge,
            // yields null, which hides both previews and makes Validate do nothing.
            try {
                Bitmap.createBitmap(it, cropX, cropY, cropWidth, cropHeight)
            } catch (e: Exception) {
                null
            }
        }
    }

    // The early return skips the editor entirely, so the code below can use bitmap without null
    // checks.
    if (bitmap == null) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            Text("Impossible de charger l'image", color = Color.Red, fontSize = 16.sp)
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Image avec overlay rectangle
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(16.dp)
                .background(Color.DarkGray)
        ) {
            // Image de base
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .aspectRatio(bitmap.width.toFloat() / bitmap.height)
                    .align(Alignment.Center)
                    .pointerInput(Unit) {
                        // The gesture block is started once (key Unit) but reads cropRect and
                        // dragMode through state, so it always sees their current values. Here
                        // size is this box, which has the bitmap's aspect ratio, so dividing by it
                        // maps touches onto the same fractions the rectangle uses.
                        detectDragGestures(
                            onDragStart = { offset ->
                                // Détecter quel coin est draggé
                                val pctX = offset.x / size.width
                                val pctY = offset.y / size.height
                                val threshold = 0.08f

                                dragMode = when {
                                    // Corners are tested before MOVE, and each corner test only
                                    // bounds one side, so a touch outside the rectangle near a
                                    // corner still grabs it. With the default 0.1..0.9 and a
                                    // threshold of 0.08, (0.15, 0.12) gives NW, (0.5, 0.5) gives
                                    // MOVE, and (0.5, 0.12) matches nothing, so that drag is
                                    // ignored.
                                    pctX < cropRect.left + threshold && pctY < cropRect.top + threshold -> "NW"
                                    pctX > cropRect.right - threshold && pctY < cropRect.top + threshold -> "NE"
                                    pctX < cropRect.left + threshold && pctY > cropRect.bottom - threshold -> "SW"
                                    pctX > cropRect.right - threshold && pctY > cropRect.bottom - threshold -> "SE"
                                    pctX in (cropRect.left + threshold)..(cropRect.right - threshold) &&
                                    pctY in (cropRect.top + threshold)..(cropRect.bottom - threshold) -> "MOVE"
                                    else -> null
                                }
                            },
                            onDragEnd = { dragMode = null },
                            onDrag = { change, dragAmount ->
                                if (dragMode == null) return@detectDragGestures
                                val deltaX = dragAmount.x / size.width
                                val deltaY = dragAmount.y / size.height

                                cropRect = when (dragMode) {
                                    "MOVE" -> {
                                        // Moving keeps the size and clamps the origin so the whole
                                        // rectangle stays inside the image. Width 0.8 at left 0.1
                                        // dragged by +0.3 clamps left to 0.2, so right is 1.0.
                                        val width = cropRect.width
                                        val height = cropRect.height
                                        val newLeft = (cropRect.left + deltaX).coerceIn(0f, 1f - width)
                                        val newTop = (cropRect.top + deltaY).coerceIn(0f, 1f - height)
                                        cropRect.copy(left = newLeft, top = newTop, right = newLeft + width, bottom = newTop + height)
                                    }
                                    "NW" -> cropRect.copy(
                                        left = (cropRect.left + deltaX).coerceIn(0f, cropRect.right - 0.05f),
                                        top = (cropRect.top + deltaY).coerceIn(0f, cropRect.bottom - 0.05f)
                                    )
                                    "NE" -> cropRect.copy(
                                        right = (cropRect.right + deltaX).coerceIn(cropRect.left + 0.05f, 1f),
                                        top = (cropRect.top + deltaY).coerceIn(0f, cropRect.bottom - 0.05f)
                                    )
                                    "SW" -> cropRect.copy(
                                        left = (cropRect.left + deltaX).coerceIn(0f, cropRect.right - 0.05f),
                                        bottom = (cropRect.bottom + deltaY).coerceIn(cropRect.top + 0.05f, 1f)
                                    )
                                    "SE" -> cropRect.copy(
                                        right = (cropRect.right + deltaX).coerceIn(cropRect.left + 0.05f, 1f),
                                        bottom = (cropRect.bottom + deltaY).coerceIn(cropRect.top + 0.05f, 1f)
                                    )
                                    else -> cropRect
                                }

                                change.consume()
                            }
                        )
                    }
            ) {
                // Image
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Page à découper",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                    filterQuality = FilterQuality.None
                )

                // Overlay semi-transparent noir
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.6f))
                        .graphicsLayer { clip = false }
                )

                // Rectangle de sélection (clair)
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {}
                ) {
                    // Redessiner la zone de sélection par-dessus l'overlay
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .align(Alignment.TopStart)
                            .graphicsLayer {
                                // Appliquer le rectangle de sélection ici
                                translationX = cropRect.left * size.width
                                // Translation is in pixels of this full-size layer, so left 0.1 on
                                // a 500 px wide box shifts the frame by 50 px.
                                translationY = cropRect.top * size.height
                                // Clipping to the layer bounds cuts off whatever the shifted
                                // content pushes past the image box.
                                clip = true
                            }
                    ) {
                        // La zone choisie, nette (l'aperçu du découpage), dans son cadre.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(cropRect.width)
                                .fillMaxHeight(cropRect.height)
                                .border(2.dp, Color.Cyan)
                        ) {
                            // The crop is stretched to fill its frame; the frame is sized with the
                            // same fractions as the crop, so the image keeps its proportions.
                            croppedBitmap?.let {
                                Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
                            }
                        }
                    }

                    // The handle size is in dp and converted to pixels inside each graphicsLayer
                    // block below.
                    val handleSize = 12.dp
                    val handleColor = Color.Cyan

                    // Coins (drag handles)
                    listOf(
                        Triple("NW", cropRect.left, cropRect.top),
                        Triple("NE", cropRect.right, cropRect.top),
                        Triple("SW", cropRect.left, cropRect.bottom),
                        Triple("SE", cropRect.right, cropRect.bottom)
                    ).forEach { (_, x, y) ->
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    // Subtracting half the handle size centres the square on the
                                    // corner. Right 0.9 on a 600 px box with a 24 px handle gives
                                    // 540 - 12 = 528.
                                    translationX = x * size.width - handleSize.toPx() / 2
                                    translationY = y * size.height - handleSize.toPx() / 2
                                }
                        ) {
                            Box(modifier = Modifier.size(handleSize).background(handleColor))
                        }
                    }
                }
            }
        }

        // Footer avec infos et boutons
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1A1A1A))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Infos page
            Text(
                text = "Page ${page.confirmedPageNum} ${page.side} - Découpage illustration",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )

            // Preview du crop
            if (croppedBitmap != null) {
                // The footer repeats the crop at a fixed 80 dp height and fits it inside, so a
                // wide or tall crop stays fully visible there.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp)
                        .background(Color.Black)
                ) {
                    Image(
                        bitmap = croppedBitmap.asImageBitmap(),
                        contentDescription = "Préview découpage",
                        modifier = Modifier
                            .fillMaxHeight()
                            .align(Alignment.Center),
                        contentScale = ContentScale.Fit,
                        filterQuality = FilterQuality.None
                    )
                }
            }

            // Instructions
            Text(
                text = "Glissez les coins ou le rectangle pour découper. Validez pour sauvegarder en WebP.",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 11.sp,
                lineHeight = 14.sp
            )

            // Boutons
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancelling only calls back; nothing is written.
                Button(
                    onClick = onCancel,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)
                ) {
                    Text("ANNULER", fontWeight = FontWeight.Bold)
                }

                // Remembered against croppedBitmap and the callbacks, so a new lambda is built
                // whenever the crop changes and the click always saves the rectangle currently
                // shown.
                val onSave = remember(croppedBitmap, coroutineScope, page, onCropSaved, onCancel) {
                    {
                        // With no cropped bitmap the click does nothing.
                        if (croppedBitmap != null) {
                            coroutineScope.launch {
                                // The editor is only reached after decoding a bitmap from this
                                // path, so the path was non-null when the screen was composed.
                                val path = page.pageImagePath!!
                                // The original image path, the cropped bitmap and the value 65 are
                                // passed as they stand; the returned value decides which callback
                                // runs.
                                val result = IllustrationManager.saveCroppedIllustration(
                                    path, croppedBitmap, 65
                                )
                                // A null result is handled like cancel, so the caller is not told
                                // the save failed.
                                if (result != null) {
                                    // Mettre à jour l'entité avec le chemin de l'illustration
                                    val updatedEntity = IllustrationManager.updatePageWithIllustration(
                                        page, result, croppedBitmap
                                    )
                                    // The caller receives the entity built by IllustrationManager
                                    // from the saved result and the cropped bitmap, not the page
                                    // passed in.
                                    onCropSaved(updatedEntity)
                                } else {
                                    onCancel()
                                }
                            }
                        }
                    }
                }
                // Both buttons take weight 1, so they split the row evenly with 10 dp between
                // them.
                Button(
                    onClick = onSave,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Cyan,
                        contentColor = Color.Black
                    )
                ) { Text("VALIDER", fontWeight = FontWeight.Bold) }
            }
        }
    }
}
