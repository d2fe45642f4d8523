package org.belvinex.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// Répétition d'une touche maintenue : après un premier délai, l'action est renvoyée
// à intervalle régulier jusqu'à l'annulation du job par le geste.
internal suspend fun toucheTeleRepetition(
    b: MenusTele.Bouton,
    surAction: State<(MenusTele.Bouton) -> Unit>,
) {
    // Repeats start 600 ms after the press, then every 300 ms, until the job is cancelled.
    delay(600L)
    while (true) {
        surAction.value(b)
        delay(300L)
    }
}
