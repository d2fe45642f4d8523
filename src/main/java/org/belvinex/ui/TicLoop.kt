package org.belvinex.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// Increments the tick counter once per second, forever.
private suspend fun ticLoop(tic: MutableIntState) {
    while (true) {
        // Cancelling the calling coroutine throws here, which is the only way the loop ends.
        delay(1000)
        tic.intValue = tic.intValue + 1
    }
}
