/*
 * Creates a book whose framing, contrast, threshold and sharpness come from the optional seed
 * book, or from fixed defaults when the seed is null, then reads the stored row back.
 */
package org.belvinex

import org.belvinex.db.BookEntity

internal suspend fun MainActivity.newBook(title: String, seed: BookEntity?): BookEntity {
    val id = db.libraryDao().insertBook(
        BookEntity(
            title = title,
            // Reprend les reglages du livre modele, sinon les valeurs par defaut
            framingConfigJson = seed?.framingConfigJson,
            contrastLevel = seed?.contrastLevel ?: 1.84f,
            whiteThreshold = seed?.whiteThreshold ?: 51f,
            sharpnessLevel = seed?.sharpnessLevel ?: 2.52f,
        ),
    )
    // The generated Long id is narrowed to Int for the lookup, and the `!!` throws if the new row
    // cannot be read back.
    return db.libraryDao().getBookById(id.toInt())!!
}
