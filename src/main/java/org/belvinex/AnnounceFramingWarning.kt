package org.belvinex

/**
 * Annonce le dérapage de cadrage (bip + TTS "Vérifiez le cadrage").
 */
internal suspend fun MainActivity.announceFramingWarning() {
    // The beep always plays; the spoken warning is skipped when ttsManager is null.
    playAlertBeep(framingWarningWasAuto)
    ttsManager?.speak("Vérifiez le cadrage")
}
