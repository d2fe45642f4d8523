package org.belvinex

import kotlinx.coroutines.delay

/**
 * En mode lecture, attend 1,5 s puis mémorise la page lue.
 */
internal suspend fun MainActivity.memoriserPageLueAfterDelay() {
    if (!isReadingMode) return
    // If the coroutine is cancelled during this wait, the page is never memorised.
    delay(1500)
    memoriserPageLue()
}
