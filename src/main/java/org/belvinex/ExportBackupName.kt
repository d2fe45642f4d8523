/*
 * Exports a backup through Sauvegarde using the application context.
 */
package org.belvinex

suspend fun MainActivity.exportBackupName(): String? =
    Sauvegarde.exporter(applicationContext)
