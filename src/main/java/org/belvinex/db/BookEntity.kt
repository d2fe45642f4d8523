/*
 * Maps one book to a row of the books table, with its title, creation and last-opened times, image
 * tuning values, JSON text fields and reading bounds.
 */
package org.belvinex.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert, and both timestamps default to construction time.
 */
@Entity(tableName = "books")
data class BookEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String,
    val author: String? = null,
    val dateCreated: Long = System.currentTimeMillis(),
    val lastOpenedAt: Long = System.currentTimeMillis(),
    val framingConfigJson: String? = null,
    val contrastLevel: Float = 1.84f,
    val whiteThreshold: Float = 51f,
    val sharpnessLevel: Float = 2.52f,
    val textZoomLevel: Float = 1.0f,
    val imageZoomLevel: Float = 1.0f,
    val missingPagesJson: String? = null,
    val pageFormatMetadataJson: String? = null,
    val derniereLecturePageId: Int? = null,
    val couverturePath: String? = null,
    val premierFolio: Int? = null,
    val dernierFolio: Int? = null,
    val termine: Boolean = false
)
