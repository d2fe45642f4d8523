package org.belvinex

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.belvinex.ocr.Chrono
import org.belvinex.ocr.OcrProgress

// Une fois le lot entierement traite : oublie le bilan du moteur de capture,
// sauvegarde les nouvelles pages et prepare le bilan en arriere-plan.
suspend fun MainActivity.finishLotBilan(progresLot: OcrProgress?, chronoLot: Chrono.Etat?) {
        if (!retourAccueilApresLot) return
        // Encore en traitement : le bilan attend.
        if (progresLot == null || progresLot.remaining != 0 || chronoLot != null) return
        // The flag is cleared only after this delay, so cancelling here leaves it set.
        delay(1500L)
        captureEngine?.oublierBilanLot()
        retourAccueilApresLot = false
        val fait = progresLot.totalToProcess
        val nouvelles = progresLot.pagesCreated
        // Sauvegarde avant de preparer le bilan.
        if (nouvelles > 0) sauvegarder(true)
        if (isLiveCaptureMode || isFramingMode) {
            // Launched rather than awaited, so this function returns without waiting for the
            // bilan.
            lifecycleScope.launch { awaitPreparerBilanLot(fait, nouvelles) }
        }
}
