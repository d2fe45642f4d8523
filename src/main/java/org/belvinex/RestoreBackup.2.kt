package org.belvinex

import android.net.Uri

/** Restaure la sauvegarde désignée par l'URI. */
suspend fun restoreBackup(activity: MainActivity, uri: Uri): String =
    Sauvegarde.restaurer(activity.applicationContext, uri)
