package org.belvinex.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Cliché plein écran avec zoom / pan / double-tap.
 *  - Décodage HORS composition.
 */
@Composable
private fun ClicheZoomable(chemin: String, modifier: Modifier) {
	// Décode une fois par chemin (en coroutine, pas en composition)
	val bitmap by produceState<Bitmap?>(initialValue = null, chemin) {
		value = withContext(Dispatchers.IO) { loadClicheBitmap(chemin) }
	}

	// Keyed on chemin, so a new image starts at zoom 1 with no pan and shows the help again.
	var zoom by remember(chemin) { mutableFloatStateOf(1f) }
	var pan by remember(chemin) { mutableStateOf(Offset.Zero) }
	var conteneur by remember { mutableStateOf(IntSize.Zero) }
	var aideVisible by remember(chemin) { mutableStateOf(true) }

	Box(
		modifier = modifier
			.background(Color(0xFF1A1A1A))
			.clipToBounds()
			.onSizeChanged { conteneur = it }
			.pointerInput(chemin) {
				detectTapGestures(
					onDoubleTap = {
						if (zoom > 1.01f) {
							zoom = 1f; pan = Offset.Zero
						} else {
							// With zoom 3, a translation of -(3 - 1) times the tap's offset from
							// centre keeps the tapped point in place. A tap 50 px right of centre
							// gives pan.x = -100.
							val cx = conteneur.width / 2f; val cy = conteneur.height / 2f
							zoom = 3f
							// Zoom centré sur le point touché
							pan = clicheZoomableBorner(conteneur, (it - Offset(cx, cy)) * -2f, 3f)
						}
					}
				)
			}
			.pointerInput(chemin) {
				// Pinch + pan combinés
				detectTransformGestures { centroid, panDelta, zoomDelta, _ ->
					val newZoom = (zoom * zoomDelta).coerceIn(1f, 6f)
					// newZoom is clamped to 1..6, so at either limit ratio is 1 and only panDelta
					// moves the image.
					val ratio = newZoom / zoom
					val cx = conteneur.width / 2f
					val cy = conteneur.height / 2f
					// Keeps the image point under the centroid fixed while scaling. For example,
					// going from zoom 1 to 2 (ratio 2) with the centroid 100 px right of centre
					// and pan 0 gives pan.x = -100.
					val nouvelleTranslation =
						pan * ratio +
								(centroid - Offset(cx, cy)) * (1f - ratio) +
								panDelta
					val bornee = clicheZoomableBorner(conteneur, nouvelleTranslation, newZoom)
					pan = bornee
					zoom = newZoom
				}
			},
		contentAlignment = Alignment.Center
	) {
		// Local copy so the null check smart-casts the delegated state.
		val bmp = bitmap
		if (bmp == null) {
			Text("…", color = Color.Gray)
		} else {
			Image(
				bitmap = bmp.asImageBitmap(),
				contentDescription = "Cliché",
				modifier = Modifier
					.fillMaxSize()
					.graphicsLayer(
						scaleX = zoom,
						scaleY = zoom,
						translationX = pan.x,
						translationY = pan.y
					),
				contentScale = ContentScale.Fit
			)
		}

		// Mini-aide discrète, masquée après 3 s
		LaunchedEffect(chemin) { delay(3000); aideVisible = false }
		AnimatedVisibility(
			modifier = Modifier
				.align(Alignment.TopCenter)
				.padding(10.dp),
			visible = aideVisible,
			enter = fadeIn(),
			exit = fadeOut()
		) {
			clicheAideContent()
		}
	}
}
