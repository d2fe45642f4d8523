package org.belvinex

/**
 * Enregistre la dernière action utilisateur ("lecture" ou "capture") selon le mode courant.
 */
internal suspend fun MainActivity.recordLastAction() {
    // If both modes are true, reading wins; if neither, the previous value stays.
    when {
        isReadingMode -> Reglages.derniereAction = "lecture"
        isLiveCaptureMode -> Reglages.derniereAction = "capture"
    }
}
