package org.belvinex.ui

import android.content.Context

import org.belvinex.db.AppDatabase
import org.belvinex.ocr.PageFormatMetadata

// Yields null when the book or its metadata can't be read or parsed.
suspend fun loadPageFormatMetadata(context: Context, bookId: Int): PageFormatMetadata? {
    return try {
        val db = AppDatabase.getDatabase(context)
        val dao = db.libraryDao()
        val book = dao.getBookById(bookId)
        // A missing book passes null into fromJson instead of returning early, so fromJson handles
        // that case.
        PageFormatMetadata.fromJson(book?.pageFormatMetadataJson)
    } catch (e: Exception) { null }
}
