/*
 * Stores and reads rows of the `pages` table through Room, turning each row into a PageEntity and
 * back. Writes go through three statement adapters built once in the constructor. Each adapter
 * pairs an SQL text with a bind routine whose parameter order must match its column list. Reads
 * prepare their SQL on each call, find columns by name and close the statement in a finally block.
 * Every DAO method runs inside performSuspending: writes on a writable connection inside a
 * transaction, reads on a read-only connection without one. Booleans are kept as 0/1 integers and
 * the Float confidence as a double.
 */
package org.belvinex.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * The three adapters are created once per DAO instance and reused by every insert, delete and
 * update call.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class PageDao_Impl(
  __db: RoomDatabase,
) : PageDao {
  /**
   * Passed to performSuspending by every DAO method to obtain a connection.
   */
  private val __db: RoomDatabase

  /**
   * Binds all 18 columns in the order of the INSERT column list, with the id at position 1.
   */
  private val __insertAdapterOfPageEntity: EntityInsertAdapter<PageEntity>

  /**
   * Deletes by primary key only; every other field of the passed entity is ignored.
   */
  private val __deleteAdapterOfPageEntity: EntityDeleteOrUpdateAdapter<PageEntity>

  /**
   * Rewrites every column of the row whose id matches the entity's id.
   */
  private val __updateAdapterOfPageEntity: EntityDeleteOrUpdateAdapter<PageEntity>
  init {
    this.__db = __db
    // The INSERT names its columns explicitly, so bind positions 1 to 18 follow that list rather
    // than the table's physical column order.
    this.__insertAdapterOfPageEntity = object : EntityInsertAdapter<PageEntity>() {
      // An id of 0 becomes NULL so that SQLite generates the key.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `pages` (`id`,`captureId`,`bookId`,`detectedPageNum`,`confirmedPageNum`,`side`,`headerText`,`bodyText`,`footerText`,`footnoteText`,`confidence`,`pageImagePath`,`isIllustration`,`illustrationPath`,`isHorsTexte`,`isDuplicate`,`layoutJson`,`errorMarksJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Nullable fields bind SQL NULL when absent. For example, detectedPageNum = null and
      // confirmedPageNum = 14 bind NULL at position 4 and 14 at position 5.
      protected override fun bind(statement: SQLiteStatement, entity: PageEntity) {
        // Any id other than 0 is stored exactly as given and must not match an existing row.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.captureId.toLong())
        statement.bindLong(3, entity.bookId.toLong())
        val _tmpDetectedPageNum: Int? = entity.detectedPageNum
        if (_tmpDetectedPageNum == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpDetectedPageNum.toLong())
        }
        val _tmpConfirmedPageNum: Int? = entity.confirmedPageNum
        if (_tmpConfirmedPageNum == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpConfirmedPageNum.toLong())
        }
        // side and the three main text fields are non-null in the entity, so they are bound
        // without a null check.
        statement.bindText(6, entity.side)
        statement.bindText(7, entity.headerText)
        statement.bindText(8, entity.bodyText)
        statement.bindText(9, entity.footerText)
        val _tmpFootnoteText: String? = entity.footnoteText
        if (_tmpFootnoteText == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFootnoteText)
        }
        // The Float is widened to a double for the binding; the list readers narrow it back with
        // toFloat.
        statement.bindDouble(11, entity.confidence.toDouble())
        val _tmpPageImagePath: String? = entity.pageImagePath
        if (_tmpPageImagePath == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPageImagePath)
        }
        // true is stored as 1 and false as 0; the readers treat any non-zero value as true.
        val _tmp: Int = if (entity.isIllustration) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmpIllustrationPath: String? = entity.illustrationPath
        if (_tmpIllustrationPath == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpIllustrationPath)
        }
        val _tmp_1: Int = if (entity.isHorsTexte) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isDuplicate) 1 else 0
        statement.bindLong(16, _tmp_2.toLong())
        val _tmpLayoutJson: String? = entity.layoutJson
        if (_tmpLayoutJson == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLayoutJson)
        }
        val _tmpErrorMarksJson: String? = entity.errorMarksJson
        if (_tmpErrorMarksJson == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpErrorMarksJson)
        }
      }
    }
    this.__deleteAdapterOfPageEntity = object : EntityDeleteOrUpdateAdapter<PageEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `pages` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PageEntity) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
    this.__updateAdapterOfPageEntity = object : EntityDeleteOrUpdateAdapter<PageEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `pages` SET `id` = ?,`captureId` = ?,`bookId` = ?,`detectedPageNum` = ?,`confirmedPageNum` = ?,`side` = ?,`headerText` = ?,`bodyText` = ?,`footerText` = ?,`footnoteText` = ?,`confidence` = ?,`pageImagePath` = ?,`isIllustration` = ?,`illustrationPath` = ?,`isHorsTexte` = ?,`isDuplicate` = ?,`layoutJson` = ?,`errorMarksJson` = ? WHERE `id` = ?"

      // Positions 1 to 18 are bound exactly as in the insert adapter, then the id is bound again
      // at 19 for the WHERE clause, so the id column is set to the value it already holds.
      protected override fun bind(statement: SQLiteStatement, entity: PageEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.captureId.toLong())
        statement.bindLong(3, entity.bookId.toLong())
        val _tmpDetectedPageNum: Int? = entity.detectedPageNum
        if (_tmpDetectedPageNum == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpDetectedPageNum.toLong())
        }
        val _tmpConfirmedPageNum: Int? = entity.confirmedPageNum
        if (_tmpConfirmedPageNum == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpConfirmedPageNum.toLong())
        }
        statement.bindText(6, entity.side)
        statement.bindText(7, entity.headerText)
        statement.bindText(8, entity.bodyText)
        statement.bindText(9, entity.footerText)
        val _tmpFootnoteText: String? = entity.footnoteText
        if (_tmpFootnoteText == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFootnoteText)
        }
        statement.bindDouble(11, entity.confidence.toDouble())
        val _tmpPageImagePath: String? = entity.pageImagePath
        if (_tmpPageImagePath == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPageImagePath)
        }
        val _tmp: Int = if (entity.isIllustration) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmpIllustrationPath: String? = entity.illustrationPath
        if (_tmpIllustrationPath == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpIllustrationPath)
        }
        val _tmp_1: Int = if (entity.isHorsTexte) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isDuplicate) 1 else 0
        statement.bindLong(16, _tmp_2.toLong())
        val _tmpLayoutJson: String? = entity.layoutJson
        if (_tmpLayoutJson == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLayoutJson)
        }
        val _tmpErrorMarksJson: String? = entity.errorMarksJson
        if (_tmpErrorMarksJson == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpErrorMarksJson)
        }
        // An unbound parameter is NULL in SQLite, and `id = NULL` matches no row, so without this
        // binding the update would change nothing and report 0.
        statement.bindLong(19, entity.id.toLong())
      }
    }
  }

  /**
   * Returns the row id of the new row. If the id clashes with an existing row, INSERT OR ABORT
   * throws instead of replacing that row.
   */
  public override suspend fun insertPage(page: PageEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPageEntity.insertAndReturnId(_connection, page)
  }

  /**
   * Returns the number of rows deleted, which is 0 when no row has this id.
   */
  public override suspend fun deletePage(page: PageEntity): Int = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfPageEntity.handle(_connection, page)
  }

  /**
   * Returns the count of updated rows; 0 means no row had the entity's id and nothing was written.
   */
  public override suspend fun updatePage(page: PageEntity): Int = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfPageEntity.handle(_connection, page)
  }

  /**
   * Counts distinct captureId values, not rows: pages with captureId 5, 5 and 7 give 2. An empty
   * table still yields one row holding 0, so the else branch is only a fallback.
   */
  public override suspend fun nombreVues(): Int = performSuspending(__db, true, false) { _connection
      ->
    val _sql: String = "SELECT COUNT(DISTINCT captureId) FROM pages"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        // Column 0 is the lone COUNT result; it is read by position because the expression has no
        // alias.
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sorts by the confirmed page number when it is set, otherwise by the detected one: a page with
   * confirmedPageNum 12 and detectedPageNum 11 sorts as 12. Rows with both numbers null sort as
   * NULL, which SQLite places before every number in ascending order. Ties are broken by side as
   * text, then by captureId.
   */
  public override suspend fun getPagesByBook(bookId: Int): List<PageEntity> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String =
        "SELECT * FROM pages WHERE bookId = ? ORDER BY COALESCE(confirmedPageNum, detectedPageNum) ASC, side ASC, captureId ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // SQLite parameters are numbered from 1.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, bookId.toLong())
      // Column positions are looked up by name once, before the loop, so the mapping does not
      // depend on the order SELECT * returns; a missing column throws before any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
      val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
      val _columnIndexOfDetectedPageNum: Int = getColumnIndexOrThrow(_stmt, "detectedPageNum")
      val _columnIndexOfConfirmedPageNum: Int = getColumnIndexOrThrow(_stmt, "confirmedPageNum")
      val _columnIndexOfSide: Int = getColumnIndexOrThrow(_stmt, "side")
      val _columnIndexOfHeaderText: Int = getColumnIndexOrThrow(_stmt, "headerText")
      val _columnIndexOfBodyText: Int = getColumnIndexOrThrow(_stmt, "bodyText")
      val _columnIndexOfFooterText: Int = getColumnIndexOrThrow(_stmt, "footerText")
      val _columnIndexOfFootnoteText: Int = getColumnIndexOrThrow(_stmt, "footnoteText")
      val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
      val _columnIndexOfPageImagePath: Int = getColumnIndexOrThrow(_stmt, "pageImagePath")
      val _columnIndexOfIsIllustration: Int = getColumnIndexOrThrow(_stmt, "isIllustration")
      val _columnIndexOfIllustrationPath: Int = getColumnIndexOrThrow(_stmt, "illustrationPath")
      val _columnIndexOfIsHorsTexte: Int = getColumnIndexOrThrow(_stmt, "isHorsTexte")
      val _columnIndexOfIsDuplicate: Int = getColumnIndexOrThrow(_stmt, "isDuplicate")
      val _columnIndexOfLayoutJson: Int = getColumnIndexOrThrow(_stmt, "layoutJson")
      val _columnIndexOfErrorMarksJson: Int = getColumnIndexOrThrow(_stmt, "errorMarksJson")
      val _result: MutableList<PageEntity> = mutableListOf()
      // step returns false after the last row, so a book with no pages yields an empty list.
      while (_stmt.step()) {
        val _item: PageEntity
        val _tmpId: Int
        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
        val _tmpCaptureId: Int
        _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId).toInt()
        val _tmpBookId: Int
        _tmpBookId = _stmt.getLong(_columnIndexOfBookId).toInt()
        // isNull is checked first because getLong on a NULL value returns 0, which would turn an
        // absent page number into page 0.
        val _tmpDetectedPageNum: Int?
        if (_stmt.isNull(_columnIndexOfDetectedPageNum)) {
          _tmpDetectedPageNum = null
        } else {
          _tmpDetectedPageNum = _stmt.getLong(_columnIndexOfDetectedPageNum).toInt()
        }
        val _tmpConfirmedPageNum: Int?
        if (_stmt.isNull(_columnIndexOfConfirmedPageNum)) {
          _tmpConfirmedPageNum = null
        } else {
          _tmpConfirmedPageNum = _stmt.getLong(_columnIndexOfConfirmedPageNum).toInt()
        }
        val _tmpSide: String
        _tmpSide = _stmt.getText(_columnIndexOfSide)
        val _tmpHeaderText: String
        _tmpHeaderText = _stmt.getText(_columnIndexOfHeaderText)
        val _tmpBodyText: String
        _tmpBodyText = _stmt.getText(_columnIndexOfBodyText)
        val _tmpFooterText: String
        _tmpFooterText = _stmt.getText(_columnIndexOfFooterText)
        val _tmpFootnoteText: String?
        if (_stmt.isNull(_columnIndexOfFootnoteText)) {
          _tmpFootnoteText = null
        } else {
          _tmpFootnoteText = _stmt.getText(_columnIndexOfFootnoteText)
        }
        val _tmpConfidence: Float
        // The double is narrowed back to Float; a value first written from a Float comes back
        // unchanged.
        _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
        val _tmpPageImagePath: String?
        if (_stmt.isNull(_columnIndexOfPageImagePath)) {
          _tmpPageImagePath = null
        } else {
          _tmpPageImagePath = _stmt.getText(_columnIndexOfPageImagePath)
        }
        val _tmpIsIllustration: Boolean
        val _tmp: Int
        // Any non-zero integer reads as true, matching the 1/0 written by the adapters.
        _tmp = _stmt.getLong(_columnIndexOfIsIllustration).toInt()
        _tmpIsIllustration = _tmp != 0
        val _tmpIllustrationPath: String?
        if (_stmt.isNull(_columnIndexOfIllustrationPath)) {
          _tmpIllustrationPath = null
        } else {
          _tmpIllustrationPath = _stmt.getText(_columnIndexOfIllustrationPath)
        }
        val _tmpIsHorsTexte: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsHorsTexte).toInt()
        _tmpIsHorsTexte = _tmp_1 != 0
        val _tmpIsDuplicate: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfIsDuplicate).toInt()
        _tmpIsDuplicate = _tmp_2 != 0
        val _tmpLayoutJson: String?
        if (_stmt.isNull(_columnIndexOfLayoutJson)) {
          _tmpLayoutJson = null
        } else {
          _tmpLayoutJson = _stmt.getText(_columnIndexOfLayoutJson)
        }
        val _tmpErrorMarksJson: String?
        if (_stmt.isNull(_columnIndexOfErrorMarksJson)) {
          _tmpErrorMarksJson = null
        } else {
          _tmpErrorMarksJson = _stmt.getText(_columnIndexOfErrorMarksJson)
        }
        // Arguments are positional and must follow PageEntity's constructor order, which is also
        // the column order of the insert and update adapters.
        _item =
            PageEntity(_tmpId,_tmpCaptureId,_tmpBookId,_tmpDetectedPageNum,_tmpConfirmedPageNum,_tmpSide,_tmpHeaderText,_tmpBodyText,_tmpFooterText,_tmpFootnoteText,_tmpConfidence,_tmpPageImagePath,_tmpIsIllustration,_tmpIllustrationPath,_tmpIsHorsTexte,_tmpIsDuplicate,_tmpLayoutJson,_tmpErrorMarksJson)
        _result.add(_item)
      }
      _result
    } finally {
      // Closing in finally releases the statement even when a column lookup, step or read throws.
      _stmt.close()
    }
  }

  /**
   * A capture's rows are ordered only by side, compared as text; an unmatched captureId gives an
   * empty list.
   */
  public override suspend fun getPagesByCapture(captureId: Int): List<PageEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM pages WHERE captureId = ? ORDER BY side ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, captureId.toLong())
      // This uses the same by-name mapping as getPagesByBook; a change to the pages columns must
      // be made in all three list readers and both write adapters.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
      val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
      val _columnIndexOfDetectedPageNum: Int = getColumnIndexOrThrow(_stmt, "detectedPageNum")
      val _columnIndexOfConfirmedPageNum: Int = getColumnIndexOrThrow(_stmt, "confirmedPageNum")
      val _columnIndexOfSide: Int = getColumnIndexOrThrow(_stmt, "side")
      val _columnIndexOfHeaderText: Int = getColumnIndexOrThrow(_stmt, "headerText")
      val _columnIndexOfBodyText: Int = getColumnIndexOrThrow(_stmt, "bodyText")
      val _columnIndexOfFooterText: Int = getColumnIndexOrThrow(_stmt, "footerText")
      val _columnIndexOfFootnoteText: Int = getColumnIndexOrThrow(_stmt, "footnoteText")
      val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
      val _columnIndexOfPageImagePath: Int = getColumnIndexOrThrow(_stmt, "pageImagePath")
      val _columnIndexOfIsIllustration: Int = getColumnIndexOrThrow(_stmt, "isIllustration")
      val _columnIndexOfIllustrationPath: Int = getColumnIndexOrThrow(_stmt, "illustrationPath")
      val _columnIndexOfIsHorsTexte: Int = getColumnIndexOrThrow(_stmt, "isHorsTexte")
      val _columnIndexOfIsDuplicate: Int = getColumnIndexOrThrow(_stmt, "isDuplicate")
      val _columnIndexOfLayoutJson: Int = getColumnIndexOrThrow(_stmt, "layoutJson")
      val _columnIndexOfErrorMarksJson: Int = getColumnIndexOrThrow(_stmt, "errorMarksJson")
      val _result: MutableList<PageEntity> = mutableListOf()
      // Each step moves to the next row, and the mapped entity is appended, so the list keeps the
      // query's sort order.
      while (_stmt.step()) {
        val _item: PageEntity
        val _tmpId: Int
        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
        val _tmpCaptureId: Int
        _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId).toInt()
        val _tmpBookId: Int
        _tmpBookId = _stmt.getLong(_columnIndexOfBookId).toInt()
        val _tmpDetectedPageNum: Int?
        if (_stmt.isNull(_columnIndexOfDetectedPageNum)) {
          _tmpDetectedPageNum = null
        } else {
          _tmpDetectedPageNum = _stmt.getLong(_columnIndexOfDetectedPageNum).toInt()
        }
        val _tmpConfirmedPageNum: Int?
        if (_stmt.isNull(_columnIndexOfConfirmedPageNum)) {
          _tmpConfirmedPageNum = null
        } else {
          _tmpConfirmedPageNum = _stmt.getLong(_columnIndexOfConfirmedPageNum).toInt()
        }
        val _tmpSide: String
        _tmpSide = _stmt.getText(_columnIndexOfSide)
        val _tmpHeaderText: String
        _tmpHeaderText = _stmt.getText(_columnIndexOfHeaderText)
        val _tmpBodyText: String
        _tmpBodyText = _stmt.getText(_columnIndexOfBodyText)
        val _tmpFooterText: String
        _tmpFooterText = _stmt.getText(_columnIndexOfFooterText)
        val _tmpFootnoteText: String?
        if (_stmt.isNull(_columnIndexOfFootnoteText)) {
          _tmpFootnoteText = null
        } else {
          _tmpFootnoteText = _stmt.getText(_columnIndexOfFootnoteText)
        }
        val _tmpConfidence: Float
        _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
        val _tmpPageImagePath: String?
        if (_stmt.isNull(_columnIndexOfPageImagePath)) {
          _tmpPageImagePath = null
        } else {
          _tmpPageImagePath = _stmt.getText(_columnIndexOfPageImagePath)
        }
        val _tmpIsIllustration: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsIllustration).toInt()
        _tmpIsIllustration = _tmp != 0
        val _tmpIllustrationPath: String?
        if (_stmt.isNull(_columnIndexOfIllustrationPath)) {
          _tmpIllustrationPath = null
        } else {
          _tmpIllustrationPath = _stmt.getText(_columnIndexOfIllustrationPath)
        }
        val _tmpIsHorsTexte: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsHorsTexte).toInt()
        _tmpIsHorsTexte = _tmp_1 != 0
        val _tmpIsDuplicate: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfIsDuplicate).toInt()
        _tmpIsDuplicate = _tmp_2 != 0
        val _tmpLayoutJson: String?
        if (_stmt.isNull(_columnIndexOfLayoutJson)) {
          _tmpLayoutJson = null
        } else {
          _tmpLayoutJson = _stmt.getText(_columnIndexOfLayoutJson)
        }
        val _tmpErrorMarksJson: String?
        if (_stmt.isNull(_columnIndexOfErrorMarksJson)) {
          _tmpErrorMarksJson = null
        } else {
          _tmpErrorMarksJson = _stmt.getText(_columnIndexOfErrorMarksJson)
        }
        _item =
            PageEntity(_tmpId,_tmpCaptureId,_tmpBookId,_tmpDetectedPageNum,_tmpConfirmedPageNum,_tmpSide,_tmpHeaderText,_tmpBodyText,_tmpFooterText,_tmpFootnoteText,_tmpConfidence,_tmpPageImagePath,_tmpIsIllustration,_tmpIllustrationPath,_tmpIsHorsTexte,_tmpIsDuplicate,_tmpLayoutJson,_tmpErrorMarksJson)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sorts by book first, then by the same page order as getPagesByBook, so each book's pages come
   * out as one unbroken run.
   */
  public override suspend fun getAllPages(): List<PageEntity> = performSuspending(__db, true, false)
      { _connection ->
    val _sql: String = "SELECT * FROM pages ORDER BY bookId ASC, COALESCE(confirmedPageNum, detectedPageNum) ASC, side ASC, captureId ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // No parameters are bound here, so column lookup follows directly after prepare.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
      val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
      val _columnIndexOfDetectedPageNum: Int = getColumnIndexOrThrow(_stmt, "detectedPageNum")
      val _columnIndexOfConfirmedPageNum: Int = getColumnIndexOrThrow(_stmt, "confirmedPageNum")
      val _columnIndexOfSide: Int = getColumnIndexOrThrow(_stmt, "side")
      val _columnIndexOfHeaderText: Int = getColumnIndexOrThrow(_stmt, "headerText")
      val _columnIndexOfBodyText: Int = getColumnIndexOrThrow(_stmt, "bodyText")
      val _columnIndexOfFooterText: Int = getColumnIndexOrThrow(_stmt, "footerText")
      val _columnIndexOfFootnoteText: Int = getColumnIndexOrThrow(_stmt, "footnoteText")
      val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
      val _columnIndexOfPageImagePath: Int = getColumnIndexOrThrow(_stmt, "pageImagePath")
      val _columnIndexOfIsIllustration: Int = getColumnIndexOrThrow(_stmt, "isIllustration")
      val _columnIndexOfIllustrationPath: Int = getColumnIndexOrThrow(_stmt, "illustrationPath")
      val _columnIndexOfIsHorsTexte: Int = getColumnIndexOrThrow(_stmt, "isHorsTexte")
      val _columnIndexOfIsDuplicate: Int = getColumnIndexOrThrow(_stmt, "isDuplicate")
      val _columnIndexOfLayoutJson: Int = getColumnIndexOrThrow(_stmt, "layoutJson")
      val _columnIndexOfErrorMarksJson: Int = getColumnIndexOrThrow(_stmt, "errorMarksJson")
      val _result: MutableList<PageEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: PageEntity
        val _tmpId: Int
        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
        val _tmpCaptureId: Int
        _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId).toInt()
        val _tmpBookId: Int
        _tmpBookId = _stmt.getLong(_columnIndexOfBookId).toInt()
        val _tmpDetectedPageNum: Int?
        if (_stmt.isNull(_columnIndexOfDetectedPageNum)) {
          _tmpDetectedPageNum = null
        } else {
          _tmpDetectedPageNum = _stmt.getLong(_columnIndexOfDetectedPageNum).toInt()
        }
        val _tmpConfirmedPageNum: Int?
        if (_stmt.isNull(_columnIndexOfConfirmedPageNum)) {
          _tmpConfirmedPageNum = null
        } else {
          _tmpConfirmedPageNum = _stmt.getLong(_columnIndexOfConfirmedPageNum).toInt()
        }
        val _tmpSide: String
        _tmpSide = _stmt.getText(_columnIndexOfSide)
        val _tmpHeaderText: String
        _tmpHeaderText = _stmt.getText(_columnIndexOfHeaderText)
        val _tmpBodyText: String
        _tmpBodyText = _stmt.getText(_columnIndexOfBodyText)
        val _tmpFooterText: String
        _tmpFooterText = _stmt.getText(_columnIndexOfFooterText)
        val _tmpFootnoteText: String?
        if (_stmt.isNull(_columnIndexOfFootnoteText)) {
          _tmpFootnoteText = null
        } else {
          _tmpFootnoteText = _stmt.getText(_columnIndexOfFootnoteText)
        }
        val _tmpConfidence: Float
        _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
        val _tmpPageImagePath: String?
        if (_stmt.isNull(_columnIndexOfPageImagePath)) {
          _tmpPageImagePath = null
        } else {
          _tmpPageImagePath = _stmt.getText(_columnIndexOfPageImagePath)
        }
        val _tmpIsIllustration: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsIllustration).toInt()
        _tmpIsIllustration = _tmp != 0
        val _tmpIllustrationPath: String?
        if (_stmt.isNull(_columnIndexOfIllustrationPath)) {
          _tmpIllustrationPath = null
        } else {
          _tmpIllustrationPath = _stmt.getText(_columnIndexOfIllustrationPath)
        }
        val _tmpIsHorsTexte: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsHorsTexte).toInt()
        _tmpIsHorsTexte = _tmp_1 != 0
        val _tmpIsDuplicate: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfIsDuplicate).toInt()
        _tmpIsDuplicate = _tmp_2 != 0
        val _tmpLayoutJson: String?
        if (_stmt.isNull(_columnIndexOfLayoutJson)) {
          _tmpLayoutJson = null
        } else {
          _tmpLayoutJson = _stmt.getText(_columnIndexOfLayoutJson)
        }
        val _tmpErrorMarksJson: String?
        if (_stmt.isNull(_columnIndexOfErrorMarksJson)) {
          _tmpErrorMarksJson = null
        } else {
          _tmpErrorMarksJson = _stmt.getText(_columnIndexOfErrorMarksJson)
        }
        _item =
            PageEntity(_tmpId,_tmpCaptureId,_tmpBookId,_tmpDetectedPageNum,_tmpConfirmedPageNum,_tmpSide,_tmpHeaderText,_tmpBodyText,_tmpFooterText,_tmpFootnoteText,_tmpConfidence,_tmpPageImagePath,_tmpIsIllustration,_tmpIllustrationPath,_tmpIsHorsTexte,_tmpIsDuplicate,_tmpLayoutJson,_tmpErrorMarksJson)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * A book with no pages has no rows in `pages`, so it is missing from the result rather than
   * listed with 0. For example, rows with bookId 2, 2 and 3 give [(2, 2), (3, 1)].
   */
  public override suspend fun compterPagesParLivre(): List<PagesDuLivre> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT bookId AS livre, COUNT(*) AS pages FROM pages GROUP BY bookId ORDER BY bookId ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: MutableList<PagesDuLivre> = mutableListOf()
      while (_stmt.step()) {
        val _item: PagesDuLivre
        val _tmpLivre: Int
        // Values are read by position: column 0 is the livre alias and column 1 the pages count,
        // in SELECT order.
        _tmpLivre = _stmt.getLong(0).toInt()
        val _tmpPages: Int
        _tmpPages = _stmt.getLong(1).toInt()
        _item = PagesDuLivre(_tmpLivre,_tmpPages)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns how many rows the DELETE removed; an empty table gives 0.
   */
  public override suspend fun deleteAllPages(): Int = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM pages"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The result of step is ignored because a DELETE returns no rows; the count is read
      // afterwards from the connection.
      _stmt.step()
    } finally {
      _stmt.close()
    }
    // Read after the statement is closed, this reports the rows changed by the most recent write
    // on this connection, which is the DELETE just run inside this transaction.
    getTotalChangedRows(_connection)
  }

  /**
   * Removes every page of one book and returns the count; an unknown bookId deletes nothing and
   * returns 0.
   */
  public override suspend fun deletePagesByBook(bookId: Int): Int = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM pages WHERE bookId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, bookId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
    getTotalChangedRows(_connection)
  }

  public companion object {
    /**
     * Empty because every column is mapped inline to Int, Float, Boolean or String, so no
     * TypeConverter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
