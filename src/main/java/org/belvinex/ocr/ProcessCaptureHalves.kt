/*
 * Runs the left and right halves of one capture at the same time on the Default dispatcher and
 * returns their results as a (left, right) pair. A half takes the flattened-page route when its
 * pre-OCR page is supplied. Otherwise it takes the production route on the shared bitmap, split at
 * splitX, using that half's text blocks. Each task reports its track's end to Chrono in a finally
 * block.
 */
package org.belvinex.ocr

import android.content.Context
import android.graphics.Bitmap
import com.google.mlkit.vision.text.Text
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.belvinex.db.CaptureEntity

/**
 * Traite les deux moitiés d'une prise en parallèle ; chaque piste (GAUCHE/DROITE)
 * signale sa fin au chrono.
 */
private suspend fun CoroutineScope.processCaptureHalves(
    pagePreG: BandesAvantOcr.Page?,
    context: Context,
    capture: CaptureEntity,
    bitmap: Ref.ObjectRef<Bitmap>,
    blocsGauche: List<Text.TextBlock>,
    splitX: Int,
    coefficientAt: (Int) -> Float,
    pagePreD: BandesAvantOcr.Page?,
    blocsDroite: List<Text.TextBlock>,
): Pair<BatchProcessor.DemiPageResult, BatchProcessor.DemiPageResult> {
    // Both tasks are started before either is awaited, so the halves overlap. In the production
    // branch the left half gets 0 and splitX.
    val gaucheDeferred = async(Dispatchers.Default) {
        try {
            if (pagePreG != null) {
                BatchProcessor.traiterDemiPageAplatie(context, pagePreG, "GAUCHE", capture.id)
            } else {
                BatchProcessor.traiterDemiPageProduction(
                    context, bitmap.element, "GAUCHE", blocsGauche, 0,
                    splitX, "capture ${capture.id}", capture.id, coefficientAt,
                )
            }
        } finally {
            // Inside finally, so the track end is reported even when processing throws or is
            // cancelled.
            Chrono.finPiste("GAUCHE")
        }
    }
    val droiteDeferred = async(Dispatchers.Default) {
        try {
            if (pagePreD != null) {
                BatchProcessor.traiterDemiPageAplatie(context, pagePreD, "DROITE", capture.id)
            } else {
                BatchProcessor.traiterDemiPageProduction(
                    context, bitmap.element, "DROITE", blocsDroite, splitX,
                    bitmap.element.width - splitX, "capture ${capture.id}", capture.id, coefficientAt,
                )
            }
        } finally {
            Chrono.finPiste("DROITE")
        }
    }
    // The left task is awaited first, so its failure is rethrown before the right task's result is
    // examined.
    return gaucheDeferred.await() to droiteDeferred.await()
}
