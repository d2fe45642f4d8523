package org.belvinex.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

// Émission espacée des mouvements accumulés : vide l'accumulateur à intervalle régulier pendant le geste.
internal suspend fun zoneDefilementSender(
    cumulX: Ref.FloatRef,
    cumulY: Ref.FloatRef,
    glisse: Ref.BooleanRef,
    surEnvoi: State<(String, Boolean) -> Unit>,
) {
    while (true) {
        // Flushes every 80 ms; ends only when the gesture cancels the job.
        delay(80L)
        zoneDefilementVider(cumulX, cumulY, glisse, surEnvoi)
    }
}
