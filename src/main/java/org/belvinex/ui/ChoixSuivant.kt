/*
 * Click callback that passes the next item's capture id (null past the end) to onSuivant, then
 * stores cl as the chosen item.
 */
package org.belvinex.ui

class ChoixSuivant(
    private val onSuivant: (Int?) -> Unit,
    private val l: List<Cliche>,
    private val i: Int,
    private val cl: Cliche,
    private val choisi: androidx.compose.runtime.MutableState<Cliche?>,
) : () -> Unit {
    override fun invoke() {
        val suivant = l.getOrNull(i + 1)?.let { it.capture.id }
        onSuivant(suivant)
        choisi.value = cl
    }
}
