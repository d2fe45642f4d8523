/*
 * Inserts a book titled with today's date in day/month/year form and returns the DAO's Long
 * result.
 */
package org.belvinex

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.belvinex.db.BookEntity

suspend fun MainActivity.insertFirstBook(): Long =
    db.libraryDao().insertBook(
        BookEntity(
            title = "Livre du ${SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(Date())}"
        )
    )
