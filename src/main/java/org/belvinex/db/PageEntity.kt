/*
 * Room entity for one extracted page of a capture, tied to a book and a side. Its two indices
 * serve lookups by book and detected page number and by capture and side. Room generates the id on
 * insert when it is left at 0.
 */
package org.belvinex.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "pages",
    indices = [
        Index(value = ["bookId", "detectedPageNum"]),
        Index(value = ["captureId", "side"])
    ]
)
data class PageEntity(
    @PrimaryKey(autoGenerate = true) val id:              Int    = 0,
    val captureId:         Int,
    val bookId:            Int,
    val detectedPageNum:   Int?,
    val confirmedPageNum:  Int?,
    val side:              String,
    val headerText:        String,
    val bodyText:          String,
    val footerText:        String,
    val footnoteText:      String? = null,
    val confidence:        Float,
    val pageImagePath:     String? = null,
    val isIllustration:    Boolean = false,
    val illustrationPath:  String? = null,
    val isHorsTexte:       Boolean = false,
    val isDuplicate:       Boolean = false,
    val layoutJson:        String? = null,
    val errorMarksJson:    String? = null
)
