/*
 * Moves detected illustrations into dialog state and shows the dialog, then empties the capture
 * engine's shared candidate list.
 */
package org.belvinex

import androidx.compose.runtime.MutableState

import org.belvinex.camera.CaptureEngine
import org.belvinex.db.PageEntity

fun updateIllustrationDialog(
    detectedIllustrations: List<PageEntity>,
    finEnCours: Boolean,
    captureEngine: CaptureEngine?,
    illustrationCandidates: MutableState<List<PageEntity>>,
    showIllustrationDialog: MutableState<Boolean>,
) {
    // When finEnCours is true, candidates are discarded without showing the dialog; an empty input
    // changes nothing in either branch.
    if (detectedIllustrations.isNotEmpty() && finEnCours) {
        // Fin en cours : vider les candidates
        captureEngine?.updateIllustrationCandidates(emptyList())
    } else if (detectedIllustrations.isNotEmpty()) {
        illustrationCandidates.value = detectedIllustrations
        showIllustrationDialog.value = true
        // Vider la liste partagée côté CaptureEngine
        captureEngine?.updateIllustrationCandidates(emptyList())
    }
}
