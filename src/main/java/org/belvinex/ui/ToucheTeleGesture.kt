package org.belvinex.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Geste d'une touche : à l'appui, marque la touche enfoncée et envoie l'action
// (répétée si le bouton le demande) ; attend que plus aucun pointeur ne soit pressé.
internal suspend fun AwaitPointerEventScope.toucheTeleGesture(
    b: MenusTele.Bouton,
    scope: CoroutineScope,
    appuye: MutableState<Boolean>,
    surAction: State<(MenusTele.Bouton) -> Unit>,
) {
    awaitFirstDown()
    appuye.value = true
    // The first action fires at once on press; repeats come later from the launched job.
    surAction.value(b)
    var jobRepete: Job? = null
    if (b.repete) {
        jobRepete = scope.launch {
            toucheTeleRepetition(b, surAction)
        }
    }
    try {
        // Wait until every pointer is up, so a second finger keeps the key held.
        do {
            val evenement = awaitPointerEvent()
            val enfonce = evenement.changes.any { it.pressed }
        } while (enfonce)
    } finally {
        // Stop repeats before clearing the pressed state.
        jobRepete?.cancel()
        appuye.value = false
    }
}
