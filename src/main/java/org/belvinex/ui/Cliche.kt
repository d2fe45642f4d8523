/*
 * Pairs a capture with its pages to derive a display label and an image path.
 */
package org.belvinex.ui

import java.io.File

import org.belvinex.db.CaptureEntity
import org.belvinex.db.PageEntity

data class Cliche(
    val capture: CaptureEntity,
    val pages: List<PageEntity>,
) {
    val libelle: String get() {
        // Each page uses its confirmed number, falling back to its detected one; pages with
        // neither are skipped, so numbers 3 and 4 give "p. 3-4".
        val nums = pages.mapNotNull { it.confirmedPageNum ?: it.detectedPageNum }
        return when {
            // The capture status only matters when there are no pages.
            pages.isEmpty() && capture.status == "ATTENTE" -> "en attente"
            pages.isEmpty() -> "aucune page"
            nums.isEmpty() -> "sans num\u00e9ro"
            else -> "p. ${nums.joinToString("-")}"
        }
    }

    val image: String? get() {
        // Le fichier de la capture s'il existe, sinon la premiere image de page existante.
        capture.filePath.takeIf { File(it).exists() }?.let { return it }
        pages.firstNotNullOfOrNull { p -> p.pageImagePath?.takeIf { File(it).exists() } }?.let { return it }
        return null
    }
}
