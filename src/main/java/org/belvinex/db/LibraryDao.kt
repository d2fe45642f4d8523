/*
 * Declares the Room queries on the books table. The maj updates each change only their own columns
 * by id, so callers need no full BookEntity, unlike updateBook, which writes every column of the
 * row it is given.
 */
package org.belvinex.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface LibraryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBook(book: BookEntity): Long

    @Update
    suspend fun updateBook(book: BookEntity): Int

    /**
     * Unfinished books sort before finished ones, because Room stores false as 0; within each
     * group, the most recently opened book comes first.
     */
    @Query("SELECT * FROM books ORDER BY termine ASC, lastOpenedAt DESC")
    suspend fun getAllBooks(): List<BookEntity>

    @Query("SELECT * FROM books WHERE id = :id")
    suspend fun getBookById(id: Int): BookEntity?

    @Query("DELETE FROM books WHERE id = :id")
    suspend fun deleteBook(id: Int)

    /**
     * Both bounds are written together, and passing null clears a bound.
     */
    @Query("UPDATE books SET premierFolio = :premier, dernierFolio = :dernier WHERE id = :id")
    suspend fun majBornes(id: Int, premier: Int?, dernier: Int?)

    @Query("UPDATE books SET title = :titre WHERE id = :id")
    suspend fun majTitre(id: Int, titre: String)

    @Query("UPDATE books SET couverturePath = :chemin WHERE id = :id")
    suspend fun majCouverture(id: Int, chemin: String?)

    @Query("UPDATE books SET termine = :termine WHERE id = :id")
    suspend fun majTermine(id: Int, termine: Boolean)
}
