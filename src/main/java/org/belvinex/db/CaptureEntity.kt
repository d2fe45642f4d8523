package org.belvinex.db

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * status is free text, so the pending count depends on its exact spelling.
 */
@Entity(tableName = "captures")
data class CaptureEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val bookId: Int,
    val filePath: String,
    val timestamp: Long,
    val status: String
) {
    /** Chemin de la photo. */
    val chemin: String get() = filePath

    /** Nom de la photo, qui porte le numéro de page après « ## » quand il est connu. */
    val nbrGroupe: String get() = java.io.File(filePath).nameWithoutExtension

    /** Numéro de la vue (ordre des prises du livre), 1 pour la première ; posé par chargerClichesDuLivre. */
    @Ignore var pageHorsImage: Int = 0
}
