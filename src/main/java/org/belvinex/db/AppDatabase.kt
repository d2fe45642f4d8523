package org.belvinex.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [BookEntity::class, CaptureEntity::class, PageEntity::class],
    version = AppDatabase.VERSION_BASE, exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun libraryDao(): LibraryDao
    abstract fun captureDao(): CaptureDao
    abstract fun pageDao(): PageDao

    companion object {
        // Version du schéma de la base de données.
        const val VERSION_BASE = 12

        /**
         * Volatile so that a thread taking the fast path outside the lock sees an instance written
         * by another thread.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        // Migrations additives déclarées explicitement : aucune ne supprime ni
        // ne recrée de table.
        private val MIGRATION_8_9 = object : androidx.room.migration.Migration(8, 9) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // Existing books start with a zoom of 1.0 for both text and images.
                db.execSQL("ALTER TABLE books ADD COLUMN textZoomLevel REAL NOT NULL DEFAULT 1.0")
                db.execSQL("ALTER TABLE books ADD COLUMN imageZoomLevel REAL NOT NULL DEFAULT 1.0")
            }
        }
        private val MIGRATION_9_10 = object : androidx.room.migration.Migration(9, 10) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE books ADD COLUMN derniereLecturePageId INTEGER")
            }
        }
        // Migration additive : ajoute le chemin de l'image de couverture d'un
        // livre sans supprimer ni recréer de table ; les livres existants
        // gardent une valeur nulle.
        private val MIGRATION_10_11 = object : androidx.room.migration.Migration(10, 11) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE books ADD COLUMN couverturePath TEXT")
            }
        }

        // Migration additive : ajoute la plage de folios (premier/dernier) et
        // l'état « terminé » au livre. Les lignes existantes reçoivent des
        // valeurs nulles/0, sans supprimer ni recréer de table.
        private val MIGRATION_11_12 = object : androidx.room.migration.Migration(11, 12) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE books ADD COLUMN premierFolio INTEGER")
                db.execSQL("ALTER TABLE books ADD COLUMN dernierFolio INTEGER")
                // Adding a NOT NULL column to existing rows requires a default. The 0 marks every
                // existing book as not finished.
                db.execSQL("ALTER TABLE books ADD COLUMN termine INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** Ferme l'instance courante pour libérer la connexion et les verrous. */
        fun fermer() {
            // Holds the same lock as getDatabase. After closing, the next getDatabase call builds
            // a fresh instance.
            synchronized(this) {
                INSTANCE?.close()
                INSTANCE = null
            }
        }

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // Only upgrades from version 8 to 12 have registered paths. Any other starting
                // version, such as 7, is opened by dropping and recreating every table, so stored
                // books, captures and pages are lost.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "lecture_ocr_db"
                )
                    .addMigrations(MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12)
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
