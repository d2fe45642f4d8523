package org.belvinex

import kotlinx.coroutines.delay

/**
 * Efface le constat de dérapage de cadrage (miniature + message) après une durée
 * d'affichage, plus longue si l'avertissement était automatique.
 */
internal suspend fun MainActivity.clearFramingDrift() {
    delay(if (framingWarningWasAuto) 4500 else 3000)
    // The bitmap is recycled before its reference is cleared, so nothing may draw it afterwards.
    framingDriftBitmap?.recycle()
    framingDriftBitmap = null
    framingWarningMessage = null
}
