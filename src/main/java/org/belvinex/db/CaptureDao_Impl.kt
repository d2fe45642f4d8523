/*
 * Reads and writes rows of the `captures` table through Room's connection API. Each public method
 * runs its SQL inside performSuspending, whose two flags mark it either read-only or as a write
 * run in a transaction. Inserts and per-entity deletes go through two adapters built once in init
 * and reused on every call. The other queries prepare a statement, bind the book id, step it and
 * close it in a finally block. Both SELECT queries share one row reader.
 */
package org.belvinex.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * DAO over the `captures` table, kept by hand in the form Room 2.7 generates, running the SQL of
 * CaptureDao's annotations.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class CaptureDao_Impl(
  __db: RoomDatabase,
) : CaptureDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCaptureEntity: EntityInsertAdapter<CaptureEntity>

  private val __deleteAdapterOfCaptureEntity: EntityDeleteOrUpdateAdapter<CaptureEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCaptureEntity = object : EntityInsertAdapter<CaptureEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid; any other id
      // replaces the existing row with that id because of OR REPLACE.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `captures` (`id`,`bookId`,`filePath`,`timestamp`,`status`) VALUES (nullif(?, 0),?,?,?,?)"

      // Bind indexes follow the column list above: id 1, bookId 2, filePath 3, timestamp 4, status
      // 5.
      protected override fun bind(statement: SQLiteStatement, entity: CaptureEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.bookId.toLong())
        statement.bindText(3, entity.filePath)
        statement.bindLong(4, entity.timestamp)
        statement.bindText(5, entity.status)
      }
    }
    this.__deleteAdapterOfCaptureEntity = object : EntityDeleteOrUpdateAdapter<CaptureEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `captures` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CaptureEntity) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
  }

  /**
   * insertAndReturnId gives back the rowid SQLite stored, which is the newly assigned one when the
   * entity's id was 0.
   */
  public override suspend fun insertCapture(capture: CaptureEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfCaptureEntity.insertAndReturnId(_connection, capture)
  }

  /**
   * handleMultiple runs the delete once per entity and sums the changed rows, so an entity whose
   * id is no longer in the table adds 0.
   */
  public override suspend fun deleteCaptures(captures: List<CaptureEntity>): Int =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfCaptureEntity.handleMultiple(_connection, captures)
  }

  public override suspend fun getCapturesByBook(bookId: Int): List<CaptureEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM captures WHERE bookId = ? ORDER BY timestamp DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, bookId.toLong())
      __readCaptures(_stmt)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getAllCaptures(): List<CaptureEntity> = performSuspending(__db, true,
      false) { _connection ->
    val _sql: String = "SELECT * FROM captures ORDER BY timestamp DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      __readCaptures(_stmt)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteCapturesByBook(bookId: Int): Int = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM captures WHERE bookId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, bookId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
    // Reads the row count changed by the last statement on this connection, so it must follow
    // step() on the same connection before any other statement runs.
    getTotalChangedRows(_connection)
  }

  public override suspend fun deleteAllCaptures(): Int = performSuspending(__db, false, true) {
      _connection ->
    __execute(_connection, "DELETE FROM captures")
    // Same rule as in deleteCapturesByBook: this must come straight after the DELETE, on the same
    // connection.
    getTotalChangedRows(_connection)
  }

  public override suspend fun nombreEnAttente(): Int = performSuspending(__db, true, false) {
      _connection ->
    val _sql: String =
        "SELECT COUNT(*) FROM captures WHERE status IN ('ATTENTE', 'ERREUR_LECTURE')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // COUNT(*) without GROUP BY returns one row, counting rows in either status; the 0 branch
      // covers a step that yields none.
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  private fun __execute(_connection: SQLiteConnection, _sql: String) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Column indexes are resolved by name once, before the loop, so the column order of SELECT *
   * does not matter, and a missing column throws. Each step() adds one row, keeping the query's
   * order; an empty result gives an empty list.
   */
  private fun __readCaptures(_stmt: SQLiteStatement): List<CaptureEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
    val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _result: MutableList<CaptureEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(CaptureEntity(_stmt.getLong(_columnIndexOfId).toInt(),
          _stmt.getLong(_columnIndexOfBookId).toInt(), _stmt.getText(_columnIndexOfFilePath),
          _stmt.getLong(_columnIndexOfTimestamp), _stmt.getText(_columnIndexOfStatus)))
    }
    return _result
  }

  public companion object {
    /**
     * Empty because every field is bound and read directly as SQLite integer or text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
