/*
 * Shows a CameraX preview inside Compose, starting the capture engine when the composable enters
 * composition and stopping it when it leaves. The PreviewView is remembered, so the view that
 * supplies captureEngine's surface provider is the same one that AndroidView displays. The
 * optional color matrix is applied as a hardware-layer paint only after the stream reports
 * STREAMING.
 */
package org.belvinex.ui

import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.Log
import android.view.View

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Observer

import org.belvinex.camera.CaptureEngine

/**
 * Aperçu caméra CameraX. Filtre : LayerType + ColorMatrix, appliqué une fois le flux actif.
 */
@Composable
fun CameraPreview(
    captureEngine: CaptureEngine,
    modifier: Modifier = Modifier,
    rampingMatrix: ColorMatrix? = null
) {
    val context = LocalContext.current
    // The update block reads this state, so each stream-state change reruns update and reapplies
    // or removes the filter.
    var isCameraReady by remember { mutableStateOf(false) }

    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    // Because the key is Unit, the camera starts once per entry into composition, not when
    // captureEngine changes. The surface provider is set before the camera opens.
    DisposableEffect(Unit) {
        Log.d("testOCRCameraPreview", "Démarrage caméra (CameraX)")
        isCameraReady = false

        captureEngine.setPreviewSurfaceProvider(previewView.surfaceProvider)

        captureEngine.startBackgroundThread()
        captureEngine.openCamera()

        val streamStateObserver = Observer<PreviewView.StreamState> { state ->
            isCameraReady = state == PreviewView.StreamState.STREAMING
        }
        // observeForever has no lifecycle owner, so onDispose must remove this observer, or it
        // would keep receiving states after the composable leaves.
        previewView.previewStreamState.observeForever(streamStateObserver)

        onDispose {
            Log.d("testOCRCameraPreview", "Arrêt caméra")
            previewView.previewStreamState.removeObserver(streamStateObserver)
            captureEngine.closeCamera()
            captureEngine.stopBackgroundThread()
        }
    }

    AndroidView(
        factory = { previewView },
        modifier = modifier.fillMaxSize(),
        update = { view ->
            if (rampingMatrix != null && isCameraReady) {
                val paint = Paint().apply {
                    // Compose's ColorMatrix holds a 4x5 array, which is the layout that
                    // ColorMatrixColorFilter takes.
                    colorFilter = ColorMatrixColorFilter(rampingMatrix.values)
                }
                view.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
            } else {
                // With no matrix, or before streaming starts, the layer paint is dropped and the
                // preview draws unfiltered.
                view.setLayerType(View.LAYER_TYPE_NONE, null)
            }
            view.invalidate()
        }
    )
}
