/*
 * Holds one named check with its state and a text detail.
 */
package org.belvinex.ui

data class Controle(
    val nom: String,
    val etat: EtatControle,
    val detail: String
)
