/*
 * Models a recognized word, merging its ML Kit box with its character boxes to get an enclosing
 * box, a vertical anchor and how far the characters spill past the ML Kit box.
 */
package org.belvinex.ocr

import android.graphics.Rect

data class Mot(
    val id: Int,
    val texte: String,
    val boiteMlKit: Rect,
    val caracteres: List<Rect>,
    val extensionGauche: Int = 0
) {
    val boite: Rect = if (caracteres.isEmpty()) {
        // Si pas de caractères, juste utiliser la boîte ML Kit avec extension
        Rect(
            boiteMlKit.left - extensionGauche,
            boiteMlKit.top,
            boiteMlKit.right,
            boiteMlKit.bottom
        )
    } else {
        // The two boxes are merged, then the box is widened on the left: with ML Kit left 100,
        // characters starting at 90 and extension 5, the left edge is 85.
        Rect(
            minOf(boiteMlKit.left, caracteres.minOf { it.left }) - extensionGauche,
            minOf(boiteMlKit.top, caracteres.minOf { it.top }),
            maxOf(boiteMlKit.right, caracteres.maxOf { it.right }),
            maxOf(boiteMlKit.bottom, caracteres.maxOf { it.bottom })
        )
    }

    // Médiane des centres verticaux des caractères
    val ancre: Int = if (caracteres.isEmpty()) {
        boite.centerY()
    } else {
        // For an even count this takes the upper median, so four centers pick index 2.
        caracteres.map { it.centerY() }.sorted()[caracteres.size / 2]
    }

    val debordGauche get() = boiteMlKit.left - boite.left - extensionGauche
    val debordDroit get() = boite.right - boiteMlKit.right
}
