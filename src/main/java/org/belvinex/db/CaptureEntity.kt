package org.belvinex.db

import androidx.room.Entity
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
)
