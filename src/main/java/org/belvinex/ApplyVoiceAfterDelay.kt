package org.belvinex

import kotlinx.coroutines.delay

// Attend 4 s puis applique la voix choisie dans les Reglages.
suspend fun MainActivity.applyVoiceAfterDelay() {
    delay(4000L)
    // ttsManager is read after the delay, so nothing happens if it is null then.
    ttsManager?.appliquerVoix(Reglages.voix)
}
