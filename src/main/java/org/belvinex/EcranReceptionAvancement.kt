/*
 * Every 300 ms, while the step stays RECEPTION, it writes the received-to-total ratio into a
 * Compose state, clamped to 0..1.
 */
package org.belvinex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun surveillerAvancementReception(etat: MainActivity.EtatReception, activity: MainActivity, avancementTransfert: MutableState<Float>) {
    while (etat.etape == MainActivity.EtapeReception.RECEPTION) {
        // A total of zero gives 0. Otherwise 50 received of 200 gives 0.25.
        avancementTransfert.value = if (activity.totalTransfert > 0) (activity.recusTransfert / activity.totalTransfert.toFloat()).coerceIn(0f, 1f) else 0f
        delay(300)
    }
}
