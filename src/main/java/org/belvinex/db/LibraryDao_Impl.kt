package org.belvinex.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LibraryDao_Impl(
  __db: RoomDatabase,
) : LibraryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBookEntity: EntityInsertAdapter<BookEntity>

  private val __updateAdapterOfBookEntity: EntityDeleteOrUpdateAdapter<BookEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBookEntity = object : EntityInsertAdapter<BookEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `books` (`id`,`title`,`author`,`dateCreated`,`lastOpenedAt`,`framingConfigJson`,`contrastLevel`,`whiteThreshold`,`sharpnessLevel`,`textZoomLevel`,`imageZoomLevel`,`missingPagesJson`,`pageFormatMetadataJson`,`derniereLecturePageId`,`couverturePath`,`premierFolio`,`dernierFolio`,`termine`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BookEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.title)
        val _tmpAuthor: String? = entity.author
        if (_tmpAuthor == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAuthor)
        }
        statement.bindLong(4, entity.dateCreated)
        statement.bindLong(5, entity.lastOpenedAt)
        val _tmpFramingConfigJson: String? = entity.framingConfigJson
        if (_tmpFramingConfigJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpFramingConfigJson)
        }
        statement.bindDouble(7, entity.contrastLevel.toDouble())
        statement.bindDouble(8, entity.whiteThreshold.toDouble())
        statement.bindDouble(9, entity.sharpnessLevel.toDouble())
        statement.bindDouble(10, entity.textZoomLevel.toDouble())
        statement.bindDouble(11, entity.imageZoomLevel.toDouble())
        val _tmpMissingPagesJson: String? = entity.missingPagesJson
        if (_tmpMissingPagesJson == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpMissingPagesJson)
        }
        val _tmpPageFormatMetadataJson: String? = entity.pageFormatMetadataJson
        if (_tmpPageFormatMetadataJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpPageFormatMetadataJson)
        }
        val _tmpDerniereLecturePageId: Int? = entity.derniereLecturePageId
        if (_tmpDerniereLecturePageId == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpDerniereLecturePageId.toLong())
        }
        val _tmpCouverturePath: String? = entity.couverturePath
        if (_tmpCouverturePath == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpCouverturePath)
        }
        val _tmpPremierFolio: Int? = entity.premierFolio
        if (_tmpPremierFolio == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpPremierFolio.toLong())
        }
        val _tmpDernierFolio: Int? = entity.dernierFolio
        if (_tmpDernierFolio == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpDernierFolio.toLong())
        }
        val _tmp: Int = if (entity.termine) 1 else 0
        statement.bindLong(18, _tmp.toLong())
      }
    }
    this.__updateAdapterOfBookEntity = object : EntityDeleteOrUpdateAdapter<BookEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `books` SET `id` = ?,`title` = ?,`author` = ?,`dateCreated` = ?,`lastOpenedAt` = ?,`framingConfigJson` = ?,`contrastLevel` = ?,`whiteThreshold` = ?,`sharpnessLevel` = ?,`textZoomLevel` = ?,`imageZoomLevel` = ?,`missingPagesJson` = ?,`pageFormatMetadataJson` = ?,`derniereLecturePageId` = ?,`couverturePath` = ?,`premierFolio` = ?,`dernierFolio` = ?,`termine` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BookEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.title)
        val _tmpAuthor: String? = entity.author
        if (_tmpAuthor == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAuthor)
        }
        statement.bindLong(4, entity.dateCreated)
        statement.bindLong(5, entity.lastOpenedAt)
        val _tmpFramingConfigJson: String? = entity.framingConfigJson
        if (_tmpFramingConfigJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpFramingConfigJson)
        }
        statement.bindDouble(7, entity.contrastLevel.toDouble())
        statement.bindDouble(8, entity.whiteThreshold.toDouble())
        statement.bindDouble(9, entity.sharpnessLevel.toDouble())
        statement.bindDouble(10, entity.textZoomLevel.toDouble())
        statement.bindDouble(11, entity.imageZoomLevel.toDouble())
        val _tmpMissingPagesJson: String? = entity.missingPagesJson
        if (_tmpMissingPagesJson == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpMissingPagesJson)
        }
        val _tmpPageFormatMetadataJson: String? = entity.pageFormatMetadataJson
        if (_tmpPageFormatMetadataJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpPageFormatMetadataJson)
        }
        val _tmpDerniereLecturePageId: Int? = entity.derniereLecturePageId
        if (_tmpDerniereLecturePageId == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpDerniereLecturePageId.toLong())
        }
        val _tmpCouverturePath: String? = entity.couverturePath
        if (_tmpCouverturePath == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpCouverturePath)
        }
        val _tmpPremierFolio: Int? = entity.premierFolio
        if (_tmpPremierFolio == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpPremierFolio.toLong())
        }
        val _tmpDernierFolio: Int? = entity.dernierFolio
        if (_tmpDernierFolio == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpDernierFolio.toLong())
        }
        val _tmp: Int = if (entity.termine) 1 else 0
        statement.bindLong(18, _tmp.toLong())
        statement.bindLong(19, entity.id.toLong())
      }
    }
  }

  public override suspend fun insertBook(book: BookEntity): Long = performSuspending(__db, false,
      true) { _connection ->
        val _result: Long = __insertAdapterOfBookEntity.insertAndReturnId(_connection, book)
        _result
      }

  public override suspend fun updateBook(book: BookEntity): Int = performSuspending(__db, false,
      true) { _connection ->
        val _result: Int = __updateAdapterOfBookEntity.handle(_connection, book)
        _result
      }

  public override suspend fun getAllBooks(): List<BookEntity> {
    val _sql: String = "SELECT * FROM books ORDER BY termine ASC, lastOpenedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfDateCreated: Int = getColumnIndexOrThrow(_stmt, "dateCreated")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        val _columnIndexOfFramingConfigJson: Int = getColumnIndexOrThrow(_stmt,
            "framingConfigJson")
        val _columnIndexOfContrastLevel: Int = getColumnIndexOrThrow(_stmt, "contrastLevel")
        val _columnIndexOfWhiteThreshold: Int = getColumnIndexOrThrow(_stmt, "whiteThreshold")
        val _columnIndexOfSharpnessLevel: Int = getColumnIndexOrThrow(_stmt, "sharpnessLevel")
        val _columnIndexOfTextZoomLevel: Int = getColumnIndexOrThrow(_stmt, "textZoomLevel")
        val _columnIndexOfImageZoomLevel: Int = getColumnIndexOrThrow(_stmt, "imageZoomLevel")
        val _columnIndexOfMissingPagesJson: Int = getColumnIndexOrThrow(_stmt, "missingPagesJson")
        val _columnIndexOfPageFormatMetadataJson: Int = getColumnIndexOrThrow(_stmt,
            "pageFormatMetadataJson")
        val _columnIndexOfDerniereLecturePageId: Int = getColumnIndexOrThrow(_stmt,
            "derniereLecturePageId")
        val _columnIndexOfCouverturePath: Int = getColumnIndexOrThrow(_stmt, "couverturePath")
        val _columnIndexOfPremierFolio: Int = getColumnIndexOrThrow(_stmt, "premierFolio")
        val _columnIndexOfDernierFolio: Int = getColumnIndexOrThrow(_stmt, "dernierFolio")
        val _columnIndexOfTermine: Int = getColumnIndexOrThrow(_stmt, "termine")
        val _result: MutableList<BookEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpDateCreated: Long
          _tmpDateCreated = _stmt.getLong(_columnIndexOfDateCreated)
          val _tmpLastOpenedAt: Long
          _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          val _tmpFramingConfigJson: String?
          if (_stmt.isNull(_columnIndexOfFramingConfigJson)) {
            _tmpFramingConfigJson = null
          } else {
            _tmpFramingConfigJson = _stmt.getText(_columnIndexOfFramingConfigJson)
          }
          val _tmpContrastLevel: Float
          _tmpContrastLevel = _stmt.getDouble(_columnIndexOfContrastLevel).toFloat()
          val _tmpWhiteThreshold: Float
          _tmpWhiteThreshold = _stmt.getDouble(_columnIndexOfWhiteThreshold).toFloat()
          val _tmpSharpnessLevel: Float
          _tmpSharpnessLevel = _stmt.getDouble(_columnIndexOfSharpnessLevel).toFloat()
          val _tmpTextZoomLevel: Float
          _tmpTextZoomLevel = _stmt.getDouble(_columnIndexOfTextZoomLevel).toFloat()
          val _tmpImageZoomLevel: Float
          _tmpImageZoomLevel = _stmt.getDouble(_columnIndexOfImageZoomLevel).toFloat()
          val _tmpMissingPagesJson: String?
          if (_stmt.isNull(_columnIndexOfMissingPagesJson)) {
            _tmpMissingPagesJson = null
          } else {
            _tmpMissingPagesJson = _stmt.getText(_columnIndexOfMissingPagesJson)
          }
          val _tmpPageFormatMetadataJson: String?
          if (_stmt.isNull(_columnIndexOfPageFormatMetadataJson)) {
            _tmpPageFormatMetadataJson = null
          } else {
            _tmpPageFormatMetadataJson = _stmt.getText(_columnIndexOfPageFormatMetadataJson)
          }
          val _tmpDerniereLecturePageId: Int?
          if (_stmt.isNull(_columnIndexOfDerniereLecturePageId)) {
            _tmpDerniereLecturePageId = null
          } else {
            _tmpDerniereLecturePageId = _stmt.getLong(_columnIndexOfDerniereLecturePageId).toInt()
          }
          val _tmpCouverturePath: String?
          if (_stmt.isNull(_columnIndexOfCouverturePath)) {
            _tmpCouverturePath = null
          } else {
            _tmpCouverturePath = _stmt.getText(_columnIndexOfCouverturePath)
          }
          val _tmpPremierFolio: Int?
          if (_stmt.isNull(_columnIndexOfPremierFolio)) {
            _tmpPremierFolio = null
          } else {
            _tmpPremierFolio = _stmt.getLong(_columnIndexOfPremierFolio).toInt()
          }
          val _tmpDernierFolio: Int?
          if (_stmt.isNull(_columnIndexOfDernierFolio)) {
            _tmpDernierFolio = null
          } else {
            _tmpDernierFolio = _stmt.getLong(_columnIndexOfDernierFolio).toInt()
          }
          val _tmpTermine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTermine).toInt()
          _tmpTermine = _tmp != 0
          _item = BookEntity(_tmpId,_tmpTitle,_tmpAuthor,_tmpDateCreated,_tmpLastOpenedAt,_tmpFramingConfigJson,_tmpContrastLevel,_tmpWhiteThreshold,_tmpSharpnessLevel,_tmpTextZoomLevel,_tmpImageZoomLevel,_tmpMissingPagesJson,_tmpPageFormatMetadataJson,_tmpDerniereLecturePageId,_tmpCouverturePath,_tmpPremierFolio,_tmpDernierFolio,_tmpTermine)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getBookById(id: Int): BookEntity? {
    val _sql: String = "SELECT * FROM books WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfDateCreated: Int = getColumnIndexOrThrow(_stmt, "dateCreated")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        val _columnIndexOfFramingConfigJson: Int = getColumnIndexOrThrow(_stmt,
            "framingConfigJson")
        val _columnIndexOfContrastLevel: Int = getColumnIndexOrThrow(_stmt, "contrastLevel")
        val _columnIndexOfWhiteThreshold: Int = getColumnIndexOrThrow(_stmt, "whiteThreshold")
        val _columnIndexOfSharpnessLevel: Int = getColumnIndexOrThrow(_stmt, "sharpnessLevel")
        val _columnIndexOfTextZoomLevel: Int = getColumnIndexOrThrow(_stmt, "textZoomLevel")
        val _columnIndexOfImageZoomLevel: Int = getColumnIndexOrThrow(_stmt, "imageZoomLevel")
        val _columnIndexOfMissingPagesJson: Int = getColumnIndexOrThrow(_stmt, "missingPagesJson")
        val _columnIndexOfPageFormatMetadataJson: Int = getColumnIndexOrThrow(_stmt,
            "pageFormatMetadataJson")
        val _columnIndexOfDerniereLecturePageId: Int = getColumnIndexOrThrow(_stmt,
            "derniereLecturePageId")
        val _columnIndexOfCouverturePath: Int = getColumnIndexOrThrow(_stmt, "couverturePath")
        val _columnIndexOfPremierFolio: Int = getColumnIndexOrThrow(_stmt, "premierFolio")
        val _columnIndexOfDernierFolio: Int = getColumnIndexOrThrow(_stmt, "dernierFolio")
        val _columnIndexOfTermine: Int = getColumnIndexOrThrow(_stmt, "termine")
        val _result: BookEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpDateCreated: Long
          _tmpDateCreated = _stmt.getLong(_columnIndexOfDateCreated)
          val _tmpLastOpenedAt: Long
          _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          val _tmpFramingConfigJson: String?
          if (_stmt.isNull(_columnIndexOfFramingConfigJson)) {
            _tmpFramingConfigJson = null
          } else {
            _tmpFramingConfigJson = _stmt.getText(_columnIndexOfFramingConfigJson)
          }
          val _tmpContrastLevel: Float
          _tmpContrastLevel = _stmt.getDouble(_columnIndexOfContrastLevel).toFloat()
          val _tmpWhiteThreshold: Float
          _tmpWhiteThreshold = _stmt.getDouble(_columnIndexOfWhiteThreshold).toFloat()
          val _tmpSharpnessLevel: Float
          _tmpSharpnessLevel = _stmt.getDouble(_columnIndexOfSharpnessLevel).toFloat()
          val _tmpTextZoomLevel: Float
          _tmpTextZoomLevel = _stmt.getDouble(_columnIndexOfTextZoomLevel).toFloat()
          val _tmpImageZoomLevel: Float
          _tmpImageZoomLevel = _stmt.getDouble(_columnIndexOfImageZoomLevel).toFloat()
          val _tmpMissingPagesJson: String?
          if (_stmt.isNull(_columnIndexOfMissingPagesJson)) {
            _tmpMissingPagesJson = null
          } else {
            _tmpMissingPagesJson = _stmt.getText(_columnIndexOfMissingPagesJson)
          }
          val _tmpPageFormatMetadataJson: String?
          if (_stmt.isNull(_columnIndexOfPageFormatMetadataJson)) {
            _tmpPageFormatMetadataJson = null
          } else {
            _tmpPageFormatMetadataJson = _stmt.getText(_columnIndexOfPageFormatMetadataJson)
          }
          val _tmpDerniereLecturePageId: Int?
          if (_stmt.isNull(_columnIndexOfDerniereLecturePageId)) {
            _tmpDerniereLecturePageId = null
          } else {
            _tmpDerniereLecturePageId = _stmt.getLong(_columnIndexOfDerniereLecturePageId).toInt()
          }
          val _tmpCouverturePath: String?
          if (_stmt.isNull(_columnIndexOfCouverturePath)) {
            _tmpCouverturePath = null
          } else {
            _tmpCouverturePath = _stmt.getText(_columnIndexOfCouverturePath)
          }
          val _tmpPremierFolio: Int?
          if (_stmt.isNull(_columnIndexOfPremierFolio)) {
            _tmpPremierFolio = null
          } else {
            _tmpPremierFolio = _stmt.getLong(_columnIndexOfPremierFolio).toInt()
          }
          val _tmpDernierFolio: Int?
          if (_stmt.isNull(_columnIndexOfDernierFolio)) {
            _tmpDernierFolio = null
          } else {
            _tmpDernierFolio = _stmt.getLong(_columnIndexOfDernierFolio).toInt()
          }
          val _tmpTermine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTermine).toInt()
          _tmpTermine = _tmp != 0
          _result = BookEntity(_tmpId,_tmpTitle,_tmpAuthor,_tmpDateCreated,_tmpLastOpenedAt,_tmpFramingConfigJson,_tmpContrastLevel,_tmpWhiteThreshold,_tmpSharpnessLevel,_tmpTextZoomLevel,_tmpImageZoomLevel,_tmpMissingPagesJson,_tmpPageFormatMetadataJson,_tmpDerniereLecturePageId,_tmpCouverturePath,_tmpPremierFolio,_tmpDernierFolio,_tmpTermine)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteBook(id: Int) {
    val _sql: String = "DELETE FROM books WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun majCouverture(id: Int, chemin: String?) {
    val _sql: String = "UPDATE books SET couverturePath = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (chemin == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, chemin)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun majTitre(id: Int, titre: String) {
    val _sql: String = "UPDATE books SET title = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, titre)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun majBornes(
    id: Int,
    premier: Int?,
    dernier: Int?,
  ) {
    val _sql: String = "UPDATE books SET premierFolio = ?, dernierFolio = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (premier == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, premier.toLong())
        }
        _argIndex = 2
        if (dernier == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, dernier.toLong())
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun majTermine(id: Int, termine: Boolean) {
    val _sql: String = "UPDATE books SET termine = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (termine) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
