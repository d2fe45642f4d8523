package org.belvinex.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Geste de la zone de défilement : accumule les déplacements (en fraction de la taille de la zone)
// pendant l'appui, puis classe le geste à la relâche en tap (gauche/milieu/droite) ou en glisse horizontale.
internal suspend fun AwaitPointerEventScope.zoneDefilementGesture(
    scope: CoroutineScope,
    actif: MutableState<Boolean>,
    surEnvoi: State<(String, Boolean) -> Unit>,
) {
    val premier = awaitFirstDown()
    actif.value = true
    // At least 1 px, so the divisions below never divide by zero.
    val largeur = size.width.coerceAtLeast(1).toFloat()
    val hauteur = size.height.coerceAtLeast(1).toFloat()
    var debut = premier.position
    var derniere = debut
    val tDebut = System.currentTimeMillis()
    val cumulX = Ref.FloatRef()
    val cumulY = Ref.FloatRef()
    val glisse = Ref.BooleanRef()
    val job = scope.launch {
        zoneDefilementSender(cumulX, cumulY, glisse, surEnvoi)
    }
    var relache = false
    try {
        while (true) {
            val evenement = awaitPointerEvent()
            // With no change the gesture ends unreleased: no tap or swipe is sent.
            val changement = evenement.changes.firstOrNull() ?: break
            derniere = changement.position
            // Start minus current, so moving left adds positive X; width 500, 50 px left adds 0.1.
            cumulX.element += (debut.x - derniere.x) / largeur
            cumulY.element += (debut.y - derniere.y) / hauteur
            // Le geste devient une glisse dès qu'il s'éloigne assez du point d'appui.
            if (abs(derniere.x - premier.position.x) >= largeur * 0.04f ||
                abs(derniere.y - premier.position.y) >= hauteur * 0.04f
            ) {
                glisse.element = true
            }
            changement.consume()
            if (!changement.pressed) {
                relache = true
                break
            }
            debut = derniere
        }
        job.cancel()
        // Flush after cancelling so movement since the last 80 ms tick is still sent.
        zoneDefilementVider(cumulX, cumulY, glisse, surEnvoi)
    } finally {
        job.cancel()
        actif.value = false
    }
    if (relache) {
        val totalX = derniere.x - premier.position.x
        val totalY = derniere.y - premier.position.y
        // Tap: under 4% of each side and under 400 ms.
        if (abs(totalX) < largeur * 0.04f &&
            abs(totalY) < hauteur * 0.04f &&
            System.currentTimeMillis() - tDebut < 400L
        ) {
            // Thirds of the width: at 300 px, x under 100 gives -1, over 200 gives 1.
            val direction =
                if (derniere.x < largeur / 3f) -1
                else if (derniere.x > 2f * largeur / 3f) 1 else 0
            surEnvoi.value("tap_$direction", true)
        } else if (abs(totalX) > largeur * 0.35f &&
            abs(totalX) > 2f * abs(totalY)
        ) {
            // Swipe needs over 35% of the width and X above twice Y; leftward gives glisse_1.
            surEnvoi.value(
                if (totalX < 0f) "glisse_1" else "glisse_-1",
                true,
            )
        }
    }
}

// Vidage de l'accumulateur vers l'envoi, en millièmes de la taille de la zone. N'émet que pendant
// une glisse et si au moins un des deux sens a bougé ; la partie envoyée est retirée de l'accumulateur.
internal fun zoneDefilementVider(
    cumulX: Ref.FloatRef,
    cumulY: Ref.FloatRef,
    glisse: Ref.BooleanRef,
    surEnvoi: State<(String, Boolean) -> Unit>,
) {
    // toInt truncates toward zero: 0.0127 sends 12 and keeps 0.0007 for the next flush.
    val dx = (cumulX.element * 1000f).toInt()
    val dy = (cumulY.element * 1000f).toInt()
    if (glisse.element && (dx != 0 || dy != 0)) {
        cumulX.element -= dx / 1000f
        cumulY.element -= dy / 1000f
        surEnvoi.value("defiler_${dx}_$dy", false)
    }
}
