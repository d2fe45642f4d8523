/*
 * Declares the Room queries on the captures table: inserting, listing per book or overall with the
 * newest first, deleting by list, by book or in full, and counting pending captures.
 */
package org.belvinex.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CaptureDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCapture(capture: CaptureEntity): Long

    @Query("SELECT * FROM captures WHERE bookId = :bookId ORDER BY timestamp DESC")
    suspend fun getCapturesByBook(bookId: Int): List<CaptureEntity>

    @Query("SELECT * FROM captures ORDER BY timestamp DESC")
    suspend fun getAllCaptures(): List<CaptureEntity>

    @Delete
    suspend fun deleteCaptures(captures: List<CaptureEntity>): Int

    @Query("DELETE FROM captures WHERE bookId = :bookId")
    suspend fun deleteCapturesByBook(bookId: Int): Int

    @Query("DELETE FROM captures")
    suspend fun deleteAllCaptures(): Int

    /**
     * Counts captures whose status is ATTENTE or ERREUR_LECTURE, so captures that failed to read
     * still count as pending.
     */
    @Query("SELECT COUNT(*) FROM captures WHERE status IN ('ATTENTE', 'ERREUR_LECTURE')")
    suspend fun nombreEnAttente(): Int
}
