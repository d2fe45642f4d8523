package org.belvinex.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.belvinex.db.PageEntity

private fun clicheZoomScale(state: MutableFloatState): Float = state.floatValue

private fun clicheZoomOffset(state: MutableState<Offset>): Offset = state.value

private fun setClicheZoomOffset(state: MutableState<Offset>, v: Offset) {
    state.value = v
}

private fun clicheZoomSize(state: MutableState<IntSize>): IntSize = state.value

private fun setClicheZoomSize(state: MutableState<IntSize>, v: IntSize) {
    state.value = v
}

// Keeps the pan offset within the overflow of the zoomed image.
private fun clampClicheZoomOffset(
    sizeState: MutableState<IntSize>,
    offset: Offset,
    scale: Float,
): Offset {
    // Pan allowed on each side is half the extra size, so width 1000 at scale 2 gives ±500 and
    // scale 1 gives 0. Scale must be at least 1, or the bounds invert and coerceIn throws.
    val maxX = clicheZoomSize(sizeState).width * (scale - 1f) / 2f
    val maxY = clicheZoomSize(sizeState).height * (scale - 1f) / 2f
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

internal fun onClicheZoomSizeChanged(sizeState: MutableState<IntSize>, size: IntSize) {
    setClicheZoomSize(sizeState, size)
}

private fun clicheZoomEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setClicheZoomEnabled(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

@Composable
internal fun MiniatureCliche(
    chemin: String,
    largeurPx: Int,
    modifier: Modifier,
) {
    val bitmap by
        produceState<Bitmap?>(initialValue = null, chemin, largeurPx) {
            // Decoding runs off the main thread. A change of path or width restarts it, and a null
            // result leaves the placeholder showing.
            value = withContext(Dispatchers.IO) { loadMiniatureBitmap(chemin, largeurPx) }
        }
    Box(
        modifier = modifier.background(Color(0xFF1A1A1A)),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = "Cliché",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            Text("…", color = Color.Gray)
        }
    }
}

// Suggests a page number from the nearest neighbouring page whose number is known.
private fun numeroPropose(pages: List<PageEntity>, p: PageEntity): Int? {
    val idx = pages.indexOfFirst { it.id == p.id }.takeIf { it >= 0 } ?: return null
    // Neighbours up to six pages away are tried, the earlier one first at each distance. A
    // confirmed number beats a detected one.
    for (d in 1 until 7) {
        // A page two before this one numbered 12 suggests 14.
        pages.getOrNull(idx - d)?.let { it.confirmedPageNum ?: it.detectedPageNum }?.let { return it + d }
        // A page two after numbered 12 suggests 10. A result below 1 ends the search with null.
        pages.getOrNull(idx + d)?.let { it.confirmedPageNum ?: it.detectedPageNum }?.let { val s = it - d; return s.takeIf { n -> n > 0 } }
    }
    return null
}
