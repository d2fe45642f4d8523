/*
 * Restores a backup from the given Uri through Sauvegarde, returning its nullable result.
 */
package org.belvinex

suspend fun MainActivity.restoreBackup(uri: android.net.Uri): String? =
    Sauvegarde.restaurer(applicationContext, uri)
