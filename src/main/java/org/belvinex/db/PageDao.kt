/*
 * Room data-access interface for the pages table, where every call suspends. Listings sort by
 * confirmed page number, falling back to the detected number, then by side and capture. Deletes
 * and updates return the count of rows affected.
 */
package org.belvinex.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface PageDao {
    @Insert
    suspend fun insertPage(page: PageEntity): Long

    @Query("SELECT * FROM pages WHERE captureId = :captureId ORDER BY side ASC")
    suspend fun getPagesByCapture(captureId: Int): List<PageEntity>

    /**
     * When both page numbers are null, SQLite sorts that page first in ascending order.
     */
    @Query("SELECT * FROM pages WHERE bookId = :bookId ORDER BY COALESCE(confirmedPageNum, detectedPageNum) ASC, side ASC, captureId ASC")
    suspend fun getPagesByBook(bookId: Int): List<PageEntity>

   /**
    * The aliases livre and pages must match PagesDuLivre's properties for Room to map each row.
    */
   @Query(
        "SELECT bookId AS livre, COUNT(*) AS pages " +
        "FROM pages " +
        "GROUP BY bookId ORDER BY bookId ASC"
    )
    suspend fun compterPagesParLivre(): List<PagesDuLivre>

     @Query("SELECT COUNT(DISTINCT captureId) FROM pages")
    suspend fun nombreVues(): Int

    @Query("DELETE FROM pages WHERE bookId = :bookId")
    suspend fun deletePagesByBook(bookId: Int): Int

    @Query("DELETE FROM pages")
    suspend fun deleteAllPages(): Int

    @Query("SELECT * FROM pages ORDER BY bookId ASC, COALESCE(confirmedPageNum, detectedPageNum) ASC, side ASC, captureId ASC")
    suspend fun getAllPages(): List<PageEntity>

    @Delete
    suspend fun deletePage(page: PageEntity): Int

    @Update
    suspend fun updatePage(page: PageEntity): Int
}
