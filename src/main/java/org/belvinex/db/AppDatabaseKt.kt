@file:JvmName("AppDatabaseKt")

package org.belvinex.db

/**
 * Statut d'une capture en attente de traitement groupé.
 */
const val CAPTURE_STATUS_PENDING_BATCH = "ATTENTE"
