/*
 * Shows a cover thumbnail in Compose by loading it off the main thread through produceState and
 * Couverture.vignette, and drawing an Image only once a bitmap exists.
 */
package org.belvinex.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.belvinex.ocr.Couverture

/** Vignette de couverture chargée en arrière-plan ; rien n'est affiché tant qu'elle est absente. */
@Composable
fun VignetteCouverture(chemin: String?, modifier: Modifier = Modifier, hauteurPx: Int = 240) {
    // A change of chemin or hauteurPx restarts the load and cancels the old one; the previous
    // bitmap stays shown until the new result replaces it.
    val bitmap by produceState<Bitmap?>(initialValue = null, chemin, hauteurPx) {
        value = withContext(Dispatchers.IO) { Couverture.vignette(chemin, hauteurPx) }
    }
    // A null bitmap emits nothing, so the modifier's size is not reserved.
    bitmap?.let { bm ->
        Image(
            bitmap = bm.asImageBitmap(), contentDescription = "Couverture",
            modifier = modifier, contentScale = ContentScale.Fit
        )
    }
}
