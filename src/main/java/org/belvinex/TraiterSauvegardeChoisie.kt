/*
 * Reads the backup's info on the IO dispatcher. If none comes back, it speaks an error. Otherwise
 * it keeps the uri with its info as the proposed restore.
 */
package org.belvinex

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun traiterSauvegardeChoisie(activity: MainActivity, uri: Uri) {
    val infos = withContext(Dispatchers.IO) { Sauvegarde.lireInfos(activity.applicationContext, uri) }
    if (infos == null) {
        activity.ttsManager?.speak("Ce fichier n'est pas une sauvegarde BelviNex.")
    } else {
        activity.restaurationProposee = uri to infos
    }
}
