/*
 * Polls every 500 ms, at most 120 times (about one minute), while a save runs, then exports the
 * file whether or not it finished.
 */
package org.belvinex

import java.io.File

import kotlinx.coroutines.delay

suspend fun MainActivity.attendreSauvegardeEtExporter(f: File): Sauvegarde.Infos? {
    var attemptsCount = 0
    while (Sauvegarde.enCours && attemptsCount < 120) {
        delay(500)
        attemptsCount++
    }
    return Sauvegarde.exporterFichier(applicationContext, f)
}
