package org.belvinex.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.belvinex.db.PageEntity

@Composable
fun PhotoDePage(page: PageEntity, photo: String?, modifier: Modifier) {
    // Reload the bitmap off the main thread whenever the page or its photo changes.
    val bitmap by produceState<Bitmap?>(initialValue = null, page.id, photo) {
        value = withContext(Dispatchers.IO) {
            loadPhotoBitmap(photo, page)
        }
    }

    Box(
        modifier = modifier.background(Color(0xFF1A1A1A)),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local because a delegated property cannot be smart-cast to non-null.
        val loaded = bitmap
        // Null covers both a load still in progress and one that yielded no bitmap, so this text
        // also shows briefly before every successful load.
        if (loaded == null) {
            Text("Photo indisponible", color = Color.Gray)
        } else {
            // Fit keeps the photo's aspect ratio, leaving the dark background visible around it.
            Image(
                loaded.asImageBitmap(),
                contentDescription = "Photo de la page",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
