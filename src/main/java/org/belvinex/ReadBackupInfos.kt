package org.belvinex

import android.net.Uri

/** Lit les infos de la sauvegarde désignée par l'URI. */
suspend fun readBackupInfos(activity: MainActivity, uri: Uri): Sauvegarde.Infos? =
    Sauvegarde.lireInfos(activity.applicationContext, uri)
