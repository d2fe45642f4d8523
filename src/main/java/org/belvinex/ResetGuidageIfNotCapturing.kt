package org.belvinex

/**
 * Remet à blanc le [guidageTexte] et désarme le déclenchement des pages manquantes
 * si l'application n'est pas en mode capture en direct.
 */
internal suspend fun MainActivity.resetGuidageIfNotCapturing() {
    // In capture mode, the guidance text and the missing-page trigger stay untouched.
    if (!isLiveCaptureMode) {
        guidageTexte = null
        desarmerDeclenchementManquantes()
    }
}
