/*
 * Implements the AppDatabase schema for Room at version 12. On a fresh database it creates the
 * books, captures and pages tables, and it drops them when Room must rebuild. On every open it
 * checks each live table against the expected columns and indices. The three DAO implementations
 * are built lazily, once per database instance, and share this database. The invalidation tracker
 * and clearAllTables cover the same three tables, and upgrades rely only on the migrations
 * registered in getDatabase, since no automatic migrations are declared.
 */
package org.belvinex.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is created on the first call to its accessor and then cached, so repeated calls on
   * one database return the same object.
   */
  private val _libraryDao: Lazy<LibraryDao> = lazy {
    LibraryDao_Impl(this)
  }

  private val _captureDao: Lazy<CaptureDao> = lazy {
    CaptureDao_Impl(this)
  }

  private val _pageDao: Lazy<PageDao> = lazy {
    PageDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 12 given here must equal VERSION_BASE; Room compares it with the stored version
    // to choose between creating, migrating or rebuilding the database.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(12, "58fc8ffe99205ac2c28072bfcac46e79", "d08896f949e81ef5cb616219397da306") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The columns added by MIGRATION_8_9 through MIGRATION_11_12 must keep the same type and
        // nullability here and in onValidateSchema. Otherwise a database upgraded by migration and
        // one created fresh would differ, and validation would fail for one of them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `books` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `author` TEXT, `dateCreated` INTEGER NOT NULL, `lastOpenedAt` INTEGER NOT NULL, `framingConfigJson` TEXT, `contrastLevel` REAL NOT NULL, `whiteThreshold` REAL NOT NULL, `sharpnessLevel` REAL NOT NULL, `textZoomLevel` REAL NOT NULL, `imageZoomLevel` REAL NOT NULL, `missingPagesJson` TEXT, `pageFormatMetadataJson` TEXT, `derniereLecturePageId` INTEGER, `couverturePath` TEXT, `premierFolio` INTEGER, `dernierFolio` INTEGER, `termine` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `captures` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookId` INTEGER NOT NULL, `filePath` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `status` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `captureId` INTEGER NOT NULL, `bookId` INTEGER NOT NULL, `detectedPageNum` INTEGER, `confirmedPageNum` INTEGER, `side` TEXT NOT NULL, `headerText` TEXT NOT NULL, `bodyText` TEXT NOT NULL, `footerText` TEXT NOT NULL, `footnoteText` TEXT, `confidence` REAL NOT NULL, `pageImagePath` TEXT, `isIllustration` INTEGER NOT NULL, `illustrationPath` TEXT, `isHorsTexte` INTEGER NOT NULL, `isDuplicate` INTEGER NOT NULL, `layoutJson` TEXT, `errorMarksJson` TEXT)")
        // Index sets are compared during validation too, so this index must also be declared in
        // _indicesPages below.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pages_bookId_confirmedPageNum` ON `pages` (`bookId`, `confirmedPageNum`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed row 42 stores the same hash string passed as the delegate's first argument;
        // Room reads it on later opens to detect a schema that no longer matches.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '58fc8ffe99205ac2c28072bfcac46e79')")
      }

      // Room calls this when fallbackToDestructiveMigration applies. For example, a database
      // stored at version 7 has no registered path to 12, because the first migration starts at 8,
      // so all three tables are dropped and recreated empty.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `books`")
        connection.execSQL("DROP TABLE IF EXISTS `captures`")
        connection.execSQL("DROP TABLE IF EXISTS `pages`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Without this call, observable queries would not be notified of writes made through this
        // connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Any FTS synchronization triggers are removed before migrations alter tables, so they
        // cannot fire against a half-migrated schema.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table is described as expected and compared with TableInfo.read of the real table.
      // The first mismatch returns a failure carrying both descriptions, and Room then refuses to
      // open the database.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsBooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, not-null flag, primary key position, default value and
        // origin; id is the only column at position 1, so it alone forms the primary key.
        _columnsBooks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("author", TableInfo.Column("author", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("dateCreated", TableInfo.Column("dateCreated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("lastOpenedAt", TableInfo.Column("lastOpenedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("framingConfigJson", TableInfo.Column("framingConfigJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("contrastLevel", TableInfo.Column("contrastLevel", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("whiteThreshold", TableInfo.Column("whiteThreshold", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("sharpnessLevel", TableInfo.Column("sharpnessLevel", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("textZoomLevel", TableInfo.Column("textZoomLevel", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("imageZoomLevel", TableInfo.Column("imageZoomLevel", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("missingPagesJson", TableInfo.Column("missingPagesJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("pageFormatMetadataJson", TableInfo.Column("pageFormatMetadataJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("derniereLecturePageId", TableInfo.Column("derniereLecturePageId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("couverturePath", TableInfo.Column("couverturePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("premierFolio", TableInfo.Column("premierFolio", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("dernierFolio", TableInfo.Column("dernierFolio", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // termine is NOT NULL, which matches MIGRATION_11_12 adding it with DEFAULT 0; rows that
        // existed before that migration therefore read as 0.
        _columnsBooks.put("termine", TableInfo.Column("termine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBooks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBooks: TableInfo = TableInfo("books", _columnsBooks, _foreignKeysBooks, _indicesBooks)
        val _existingBooks: TableInfo = TableInfo.read(connection, "books")
        // Books is checked first, and a mismatch there returns before captures or pages are read.
        if (!_infoBooks.equals(_existingBooks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |books(org.belvinex.db.BookEntity).
              | Expected:
              |""".trimMargin() + _infoBooks + """
              |
              | Found:
              |""".trimMargin() + _existingBooks)
        }
        val _columnsCaptures: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCaptures.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("bookId", TableInfo.Column("bookId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // With no foreign keys declared, the database does not enforce that a capture's bookId
        // refers to an existing book.
        val _foreignKeysCaptures: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCaptures: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCaptures: TableInfo = TableInfo("captures", _columnsCaptures, _foreignKeysCaptures, _indicesCaptures)
        val _existingCaptures: TableInfo = TableInfo.read(connection, "captures")
        if (!_infoCaptures.equals(_existingCaptures)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |captures(org.belvinex.db.CaptureEntity).
              | Expected:
              |""".trimMargin() + _infoCaptures + """
              |
              | Found:
              |""".trimMargin() + _existingCaptures)
        }
        val _columnsPages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("captureId", TableInfo.Column("captureId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("bookId", TableInfo.Column("bookId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("detectedPageNum", TableInfo.Column("detectedPageNum", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("confirmedPageNum", TableInfo.Column("confirmedPageNum", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("side", TableInfo.Column("side", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("headerText", TableInfo.Column("headerText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("bodyText", TableInfo.Column("bodyText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("footerText", TableInfo.Column("footerText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("footnoteText", TableInfo.Column("footnoteText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("confidence", TableInfo.Column("confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("pageImagePath", TableInfo.Column("pageImagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("isIllustration", TableInfo.Column("isIllustration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("illustrationPath", TableInfo.Column("illustrationPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("isHorsTexte", TableInfo.Column("isHorsTexte", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("isDuplicate", TableInfo.Column("isDuplicate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("layoutJson", TableInfo.Column("layoutJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("errorMarksJson", TableInfo.Column("errorMarksJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPages: MutableSet<TableInfo.Index> = mutableSetOf()
        // false marks the index as non-unique, so two pages of one book may carry the same
        // confirmedPageNum.
        _indicesPages.add(TableInfo.Index("index_pages_bookId_confirmedPageNum", false, listOf("bookId", "confirmedPageNum"), listOf("ASC", "ASC")))
        val _infoPages: TableInfo = TableInfo("pages", _columnsPages, _foreignKeysPages, _indicesPages)
        val _existingPages: TableInfo = TableInfo.read(connection, "pages")
        if (!_infoPages.equals(_existingPages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pages(org.belvinex.db.PageEntity).
              | Expected:
              |""".trimMargin() + _infoPages + """
              |
              | Found:
              |""".trimMargin() + _existingPages)
        }
        // Reached only when all three tables match their expected layout.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because there are no shadow tables and no views, so only the three named
    // tables are tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "books", "captures", "pages")
  }

  public override fun clearAllTables() {
    // Passing false tells Room that no foreign keys need handling during the clear, which matches
    // the empty foreign key sets above.
    super.performClear(false, "books", "captures", "pages")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // Each DAO is mapped to the converter classes it declares, so that Room can check these
    // converters are available when the database is built.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LibraryDao::class, LibraryDao_Impl.requiredConverters)
    _typeConvertersMap.put(CaptureDao::class, CaptureDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PageDao::class, PageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No automatic migration specs exist, so all upgrades from 8 to 12 go through the hand-written
    // migrations.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // This list is empty; any version gap not covered by the registered migrations falls back to a
    // destructive rebuild.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the cached lazy instance rather than building a new DAO.
   */
  public override fun libraryDao(): LibraryDao = _libraryDao.value

  public override fun captureDao(): CaptureDao = _captureDao.value

  public override fun pageDao(): PageDao = _pageDao.value
}
