/*
 * Inserts a retaken capture, records its zoom, and runs the pending batch with that capture marked
 * as priority. It then replaces the retaken view and posts the result to the main thread. Any
 * exception instead yields a result that asks for the photo to be retaken.
 */
package org.belvinex.camera

import android.os.Handler
import android.os.Looper
import android.util.Log

import org.belvinex.db.AppDatabase
import org.belvinex.db.CaptureEntity
import org.belvinex.ocr.BatchProcessor

/** Insère la capture, la traite en priorité puis remplace la vue reprise. */
internal suspend fun CaptureEngine.saveImageToDiskReprise(db: AppDatabase, finalCapture : CaptureEntity, captureZoom: Float, repriseEnCours: CaptureEngine.Reprise) {

    val resultatReprise = try {
        val id = db.captureDao().insertCapture(finalCapture).toInt()
        zoomByCaptureId[id] = captureZoom
        BatchProcessor.setCapturePrioritaire(id)
        // The finally block clears the priority even when processing throws.
        try { BatchProcessor.processPendingCaptures(context, zoomByCaptureId) } finally { BatchProcessor.setCapturePrioritaire(null) }
        zoomByCaptureId.remove(id)
        BatchProcessor.remplacerVue(context, repriseEnCours.pages, id, repriseEnCours.pageLue)
    } catch (e: Throwable) {
        Log.e(tag, "Erreur pendant la reprise de page", e)
        BatchProcessor.ResultatReprise(null, "Le traitement de la photo a échoué : reprenez-la.", false)
    }
    // Retour au thread principal pour notifier le résultat.
    Handler(Looper.getMainLooper()).post { onReprise?.invoke(resultatReprise) }
}
