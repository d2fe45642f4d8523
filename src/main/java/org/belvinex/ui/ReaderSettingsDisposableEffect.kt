package org.belvinex.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState

import kotlinx.coroutines.runBlocking

/**
 * Holds the state objects, not snapshots, so dispose saves whatever values they have at disposal
 * time.
 */
class ReaderSettingsDisposableEffect(
    private val context: Context,
    private val bookId: Int,
    private val gainLevel: MutableFloatState,
    private val pointNoir: MutableFloatState,
    private val textZoomLevel: MutableFloatState,
    private val imageZoomLevel: MutableFloatState
) : DisposableEffectResult {
    // Blocks until the reader settings are saved, so they persist when the screen leaves composition.
    override fun dispose() {
        // dispose cannot suspend, so runBlocking bridges to the suspending save.
        runBlocking {
            UpdateBookDisplaySettings(context, bookId, gainLevel, pointNoir, textZoomLevel, imageZoomLevel)
        }
    }
}
