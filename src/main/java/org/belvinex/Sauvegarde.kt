package org.belvinex

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.util.Xml
import org.json.JSONArray
import org.json.JSONObject
import org.belvinex.db.AppDatabase
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Sauvegarder et restaurer la bibliothèque : la base des pages et des livres, les images
 * des pages, les couvertures et les réglages, réunis dans une archive zip.
 */
object Sauvegarde {

    private const val TAG = "Sauvegarde"

    /** Le nombre de sauvegardes gardées dans `Documents/BelviNex`. */
    const val GARDEES = 2

    private const val NOM_BASE = "lecture_ocr_db"
    /**
     * The Lite and full editions use different prefixes, so elaguer in one never deletes the
     * other's backups.
     */
    private val PREFIXE = (if (Lite.actif) "BelviNex_Lite" else "BelviNex") + "_sauvegarde_"
    private const val DOSSIER = "BelviNex"

    /** Une sauvegarde est en cours : les déclenchements ne se marchent pas dessus. */
    @Volatile
    var enCours = false
        private set

    /**
     * Le contenu d'un fichier de sauvegarde.
     *
     * @param date l'heure de la sauvegarde (epoch millis)
     * @param versionAppli la version de BelviNex qui l'a faite
     * @param versionBase la version de la base
     * @param livres les livres et leur nombre de pages ; [pages] en est le total
     */
    class Infos(
        val date: Long,
        val versionAppli: String,
        val versionBase: Int,
        val livres: List<Pair<String, Int>>
    ) {
        val pages get() = livres.sumOf { (_, n) -> n }
        /**
         * Locale.FRANCE gives French month names.
         */
        val dateTexte: String
            get() = SimpleDateFormat("d MMMM yyyy 'à' HH'h'mm", Locale.FRANCE).format(Date(date))
    }

    /**
     * Sauvegarde toute la bibliothèque dans `Documents/BelviNex`, sans rien demander.
     *
     * @return le nom du fichier écrit, ou null si c'était impossible (stockage plein,
     *   chemin inaccessible) ou si une sauvegarde tournait déjà
     */
    fun exporter(context: Context): String? {
        synchronized(this) {
            if (enCours) return null
            enCours = true
        }
        return try {
            val debut = System.currentTimeMillis()
            // The year-to-second layout makes alphabetical order chronological, which elaguer
            // relies on to find the newest backups.
            val nom = PREFIXE + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE)
                .format(Date()) + ".zip"
            val (sortie, finir) = ouvrirSortie(context, nom) ?: return null
            // L'archive à moitié écrite ne doit pas rester visible.
            val infos = try {
                ecrire(context, sortie)
            } catch (e: Throwable) {
                // finir(false) removes the half-written file before the exception reaches the
                // outer catch, which logs it and returns null.
                finir(false)
                throw e
            }
            finir(infos != null)
            if (infos == null) return null
            // Seulement à l'écriture réussie.
            Reglages.derniereSauvegarde = System.currentTimeMillis()
            elaguer(context)
            Log.i(TAG, "sauvegarde $nom : ${infos.livres.size} livre(s), " +
                "${infos.pages} page(s) en ${System.currentTimeMillis() - debut} ms")
            nom
        } catch (e: Exception) {
            Log.e(TAG, "sauvegarde impossible", e)
            null
        } finally {
            // This runs on every exit, including the early returns above, so a failed open never
            // blocks later backups.
            enCours = false
        }
    }

    /**
     * Sauvegarder directement dans un fichier choisi par l'appelant. Distincte d'[exporter] :
     * pas de dossier `Documents/BelviNex`, donc pas d'élagage. Même contenu.
     *
     * Le fichier est supprimé s'il est incomplet : un zip tronqué, ça ne se restaure pas.
     */
    fun exporterFichier(context: Context, fichier: File): Infos? {
        synchronized(this) {
            if (enCours) return null
            enCours = true
        }
        return try {
            fichier.parentFile?.mkdirs()
            val infos = try {
                // ecrire closes the stream itself, on success and on failure.
                ecrire(context, fichier.outputStream())
            } catch (e: Exception) {
                Log.e(TAG, "transfert : ${e.message}")
                null
            }
            if (infos == null) fichier.delete()
            infos
        } finally {
            enCours = false
        }
    }

    /**
     * Construit la sauvegarde dans [sortie], puis ferme le flux, même en cas d'échec.
     */
    private fun ecrire(context: Context, sortie: OutputStream): Infos? {
        val dossier = File(context.cacheDir, "sauvegarde")
        dossier.deleteRecursively()
        dossier.mkdirs()
        try {
            // Un instantané cohérent : le WAL est reporté dans la base, puis la base et ce
            // qui reste de son WAL sont copiés sous transaction.
            val ouverte = AppDatabase.getDatabase(context).openHelper.writableDatabase
            ouverte.query("PRAGMA wal_checkpoint(FULL)").use { it.moveToFirst() }
            val baseSource = context.getDatabasePath(NOM_BASE)
            ouverte.beginTransaction()
            try {
                baseSource.copyTo(File(dossier, NOM_BASE), overwrite = true)
                // An absent or empty WAL is not copied.
                File(baseSource.path + "-wal").takeIf { it.exists() && it.length() > 0L }
                    ?.copyTo(File(dossier, "$NOM_BASE-wal"), overwrite = true)
            } finally {
                ouverte.endTransaction()
            }

            // Sets, so that a file referenced by several rows is archived once, in first-seen
            // order.
            val images = LinkedHashSet<File>()
            val couvertures = LinkedHashSet<File>()
            val livres = JSONArray()
            val titres = ArrayList<Pair<String, Int>>()
            // The listing queries run on the copy, not on the live base.
            SQLiteDatabase.openDatabase(File(dossier, NOM_BASE).path, null, SQLiteDatabase.OPEN_READWRITE).use { lecture ->
                lecture.rawQuery("SELECT pageImagePath, illustrationPath FROM pages", null).use { c ->
                    while (c.moveToNext()) for (colonne in 0..1) c.getString(colonne)
                        ?.let(::File)?.takeIf(File::isFile)?.let(images::add)
                }
                // The subquery gives 0 for a book with no pages.
                lecture.rawQuery(
                    "SELECT b.title, b.couverturePath, (SELECT COUNT(*) FROM pages p WHERE p.bookId = b.id) " +
                        "FROM books b", null
                ).use { c ->
                    while (c.moveToNext()) {
                        c.getString(1)?.let(::File)?.takeIf(File::isFile)?.let(couvertures::add)
                        livres.put(JSONObject().put("titre", c.getString(0) ?: "").put("pages", c.getInt(2)))
                        titres += (c.getString(0) ?: "") to c.getInt(2)
                    }
                }
            }

            val date = System.currentTimeMillis()
            val contenu = JSONObject()
                .put("appli", "BelviNex")
                .put("versionAppli", Reglages.versionAppli(context))
                .put("versionBase", 12)
                .put("date", date)
                .put("livres", livres)
                .put("images", images.size)

            ZipOutputStream(if (sortie is BufferedOutputStream) sortie else BufferedOutputStream(sortie, 64 * 1024)).use { zip ->
                // La base et les réglages sont comprimés ; les images et les couvertures
                // sont stockées telles quelles.
                zip.setLevel(Deflater.DEFAULT_COMPRESSION)
                fun entree(nom: String, contenu: String) {
                    zip.putNextEntry(ZipEntry(nom))
                    // toByteArray encodes in UTF-8, the charset lireInfos decodes with.
                    zip.write(contenu.toByteArray())
                    zip.closeEntry()
                }
                fun fichier(nom: String, source: File, compression: Boolean) {
                    // The level set here applies to the next entry. entree sets none, so it
                    // inherits whatever level was set last, which is DEFAULT only while it is
                    // called first.
                    zip.setLevel(if (compression) Deflater.DEFAULT_COMPRESSION else Deflater.NO_COMPRESSION)
                    zip.putNextEntry(ZipEntry(nom))
                    source.inputStream().use { it.copyTo(zip, 64 * 1024) }
                    zip.closeEntry()
                }
                // D'abord le bilan, que lireInfos lit sans parcourir le reste.
                entree("sauvegarde.json", contenu.toString(1))
                // La base et son WAL.
                dossier.listFiles()?.filter { it.name.startsWith(NOM_BASE) }
                    ?.forEach { fichier("base/${it.name}", it, compression = true) }
                for (image in images) fichier("images/${image.name}", image, compression = false)
                for (couverture in couvertures) fichier("couvertures/${couverture.name}", couverture, compression = false)
                // Les réglages de BelviNex, sans ceux des bibliothèques.
                File(context.applicationInfo.dataDir, "shared_prefs").listFiles()
                    ?.filter { it.name.endsWith(".xml") && prefsAGarder(it.name.removeSuffix(".xml")) }
                    ?.forEach { fichier("reglages/${it.name}", it, compression = true) }
            }
            Log.i(TAG, "écrite : ${titres.size} livre(s), ${images.size} image(s), " +
                "${couvertures.size} couverture(s)")
            return Infos(date, Reglages.versionAppli(context), 12, titres)
        } catch (e: Exception) {
            Log.e(TAG, "sauvegarde impossible", e)
            // On success the zip's use block closes sortie. This close covers failures before or
            // during the zip.
            try { sortie.close() } catch (_: Exception) {}
            return null
        } finally {
            dossier.deleteRecursively()
        }
    }

    /**
     * Les fichiers de préférences à sauvegarder : tous sauf ceux des bibliothèques
     * (Google, AndroidX, WebView, ML Kit).
     */
    private fun prefsAGarder(nom: String) = !nom.startsWith("com.google") &&
        !nom.startsWith("androidx") &&
        !nom.startsWith("WebView") &&
        !nom.contains("mlkit")

    /**
     * Une sortie pour écrire l'archive, et une fonction pour la clore.
     *
     * Sur Android 10 et plus, le fichier passe par `MediaStore`, dans `Documents/BelviNex`.
     * La fonction rendue décide du sort du fichier : réussie, `is_pending` tombe et la
     * sauvegarde apparaît ; sinon il est effacé.
     */
    private fun ouvrirSortie(context: Context, nom: String): Pair<OutputStream, (Boolean) -> Unit>? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolveur = context.contentResolver
            val valeurs = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, nom)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/zip")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOCUMENTS}/$DOSSIER")
                // IS_PENDING 1 keeps the file hidden until finir clears it.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = resolveur.insert(MediaStore.Files.getContentUri("external"), valeurs)
                ?: return null
            val sortie = resolveur.openOutputStream(uri)
            // The row already exists at this point, so it is removed when no stream can be opened.
            if (sortie == null) { resolveur.delete(uri, null, null); return null }
            val finir: (Boolean) -> Unit = { reussie ->
                if (reussie) resolveur.update(
                    uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null
                )
                else resolveur.delete(uri, null, null)
            }
            return sortie to finir
        }

        // Avant Android 10 : le chemin direct.
        val dossier = File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOCUMENTS), DOSSIER)
        if (!dossier.isDirectory && !dossier.mkdirs()) {
            Log.w(TAG, "dossier $dossier inaccessible")
            return null
        }
        val fichier = File(dossier, nom)
        val finir: (Boolean) -> Unit = { reussie -> if (!reussie) fichier.delete() }
        return fichier.outputStream() to finir
    }

    /**
     * Garder les [GARDEES] plus récentes, d'après leurs noms datés, et effacer le reste.
     */
    private fun elaguer(context: Context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dossier = File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS), DOSSIER)
                // With three zips present, sorting newest first and dropping GARDEES leaves only
                // the oldest to delete.
                val zips = dossier.listFiles { f -> f.name.startsWith(PREFIXE) && f.name.endsWith(".zip") }
                    ?.sortedByDescending { it.name }
                zips?.drop(GARDEES)?.forEach { it.delete() }
                return
            }

            val resolveur = context.contentResolver
            val uriFichiers = MediaStore.Files.getContentUri("external")
            val obsoletes = ArrayList<Uri>()
            resolveur.query(
                uriFichiers, arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND " +
                    "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?",
                arrayOf("${Environment.DIRECTORY_DOCUMENTS}/$DOSSIER%", "$PREFIXE%"),
                "${MediaStore.MediaColumns.DISPLAY_NAME} DESC" // noms datés : le plus récent d'abord
            )?.use { c ->
                while (c.moveToNext()) obsoletes += ContentUris.withAppendedId(uriFichiers, c.getLong(0))
            }
            for (uri in obsoletes.drop(GARDEES)) {
                // Nettoyage : un échec n'empêche pas d'effacer les suivantes.
                runCatching { resolveur.delete(uri, null, null) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "élagage : ${e.message}")
        }
    }

    /**
     * Lire l'en-tête d'un fichier de sauvegarde (son manifeste), sans rien écrire.
     *
     * @return nul si le fichier est illisible ou n'est pas une sauvegarde BelviNex
     */
    fun lireInfos(context: Context, uri: Uri): Infos? = try {
        context.contentResolver.openInputStream(uri)?.use { flux ->
            ZipInputStream(flux.buffered()).use { z ->
                // Le manifeste trouvé, inutile d'aller au-delà.
                var entree = z.nextEntry
                while (entree != null) {
                    if (entree.name == "sauvegarde.json") {
                        // readBytes reads the current entry up to its end, not the rest of the
                        // archive.
                        val j = JSONObject(z.readBytes().toString(Charsets.UTF_8))
                        if (j.optString("appli") != "BelviNex") return null
                        // A manifest without livres gives an empty list and zero pages.
                        val livres = j.optJSONArray("livres") ?: JSONArray()
                        return Infos(
                            date = j.optLong("date"),
                            versionAppli = j.optString("versionAppli"),
                            versionBase = j.optInt("versionBase"),
                            livres = List(livres.length()) { i ->
                                val o = livres.getJSONObject(i)
                                o.optString("titre") to o.optInt("pages")
                            }
                        )
                    }
                    entree = z.nextEntry
                }
                null
            }
        }
    } catch (e: Exception) {
        Log.w(TAG, "lecture de $uri : ${e.message}")
        null
    }

    /**
     * Remettre [uri] à la place de ce qui tourne.
     *
     * Destructif : la base, les images et les préférences actuelles sont remplacées. Refusé
     * si une sauvegarde tourne déjà (cf [enCours]).
     *
     * Tout est d'abord extrait dans un dossier du cache et vérifié ; les chemins de fichiers
     * de la base rapportée sont recollés aux dossiers de cet appareil, en gardant le nom de
     * fichier, puis seulement l'existant est remplacé.
     *
     * @return nul si tout va bien, sinon un message pour l'utilisateur
     */
    fun restaurer(context: Context, uri: Uri): String? {
        synchronized(this) {
            if (enCours) return "Une sauvegarde est en cours, réessayez dans un moment"
            enCours = true
        }
        val dossier = File(context.cacheDir, "restauration")
        dossier.deleteRecursively()
        dossier.mkdirs()
        return try {
            // Où ranger les images et les couvertures rapportées.
            val dossierImages = context.getExternalFilesDir(null)
                ?: return "Stockage de l'appli indisponible"
            val dossierCouvertures = File(context.filesDir, "couvertures").apply { mkdirs() }

            var fichierBase: File? = null
            val xmlRecus = ArrayList<File>()
            context.contentResolver.openInputStream(uri)?.use { flux ->
                ZipInputStream(flux.buffered(64 * 1024)).use { z ->
                    var entree = z.nextEntry
                    while (entree != null) {
                        // N'accepter que nos dossiers, et le seul nom de fichier : un zip tiers
                        // ne doit rien pouvoir écrire au-dehors.
                        val nom = File(entree.name).name
                        // The section is the text before the first slash. An entry with no slash
                        // gets an empty section and is skipped.
                        val rubrique = entree.name.substringBefore('/', "")
                        if (!entree.isDirectory && nom.isNotEmpty() &&
                            rubrique in setOf("base", "images", "couvertures", "reglages")
                        ) {
                            val cible = File(dossier, rubrique).apply { mkdirs() }
                                .resolve(nom)
                            cible.outputStream().use { z.copyTo(it, 64 * 1024) }
                            // Only the main base file is remembered. Its -wal is extracted next to
                            // it and applied when the file is opened below.
                            if (rubrique == "base" && nom == NOM_BASE) fichierBase = cible
                            if (rubrique == "reglages") xmlRecus += cible
                        }
                        entree = z.nextEntry
                    }
                }
            } ?: return "Fichier illisible"
            val base = fichierBase
                ?: return "Ce fichier n'est pas une sauvegarde BelviNex"

            // Jusqu'ici rien n'a changé.
            SQLiteDatabase.openDatabase(base.path, null, SQLiteDatabase.OPEN_READWRITE).use { rec ->
                // Refuser une base d'une version plus récente que celle de l'appli.
                if (rec.version > 12) {
                    return "Sauvegarde faite par une version plus récente de BelviNex : mettez BelviNex à jour"
                }
                // En Lite, la bibliothèque rapportée peut être refusée selon son nombre de
                // livres et de captures.
                if (Lite.actif) {
                    // A non-null answer is the refusal message, returned before anything has
                    // changed.
                    Lite.refusBibliotheque(nombre(rec, "SELECT COUNT(*) FROM books"),
                        nombre(rec, "SELECT COUNT(DISTINCT captureId) FROM pages"))
                        ?.let { return it }
                }

                // Recoller les chemins de fichiers aux dossiers de cet appareil.
                ramener(rec, "pages", "pageImagePath", dossierImages)
                ramener(rec, "pages", "illustrationPath", dossierImages)
                ramener(rec, "books", "couverturePath", dossierCouvertures)
                ramener(rec, "captures", "filePath", dossierImages)
                // Reporter le WAL dans la base avant de la copier.
                rec.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
            }

            // D'abord les fichiers, puis la base.
            File(dossier, "images").listFiles()
                ?.forEach { it.copyTo(File(dossierImages, it.name), overwrite = true) }
            File(dossier, "couvertures").listFiles()
                ?.forEach { it.copyTo(File(dossierCouvertures, it.name), overwrite = true) }

            // Fermer la base ouverte avant de remplacer ses fichiers.
            AppDatabase.fermer()
            val baseCible = context.getDatabasePath(NOM_BASE)
            // Leftover -wal or -shm files from the old base would be applied over the copied file
            // on the next open, so all four are removed first.
            listOf("", "-wal", "-shm", "-journal")
                .forEach { File("${baseCible.path}$it").delete() }
            base.copyTo(baseCible, overwrite = true)

            for (xml in xmlRecus) restaurerPreferences(context, xml)
            Log.i(TAG, "restauration faite depuis $uri")
            null
        } catch (e: Exception) {
            Log.e(TAG, "restauration impossible", e)
            "Restauration impossible : ${e.message}"
        } finally {
            dossier.deleteRecursively()
            enCours = false
        }
    }

    /**
     * An empty result counts as 0.
     */
    private fun nombre(base: SQLiteDatabase, sql: String): Int =
        base.rawQuery(sql, null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Ramener les chemins de [colonne] vers [dossier], en ne gardant que le nom de fichier.
     */
    private fun ramener(base: SQLiteDatabase, table: String, colonne: String, dossier: File) {
        val apre = ArrayList<Pair<Long, String>>()
        // Rows are read into a list first and updated afterwards, so no update runs while the
        // cursor is open. Null paths are left as they are.
        base.rawQuery("SELECT rowid, $colonne FROM $table WHERE $colonne IS NOT NULL", null).use { c ->
            while (c.moveToNext()) apre += c.getLong(0) to File(dossier, File(c.getString(1)).name).path
        }
        for ((id, chemin) in apre) base.execSQL("UPDATE $table SET $colonne = ? WHERE rowid = ?", arrayOf(chemin, id))
    }

    private fun restaurerPreferences(context: Context, xml: File) {
        val nom = xml.name.removeSuffix(".xml")
        // This is the same filter as the backup, so library preference files found in an archive
        // are never written.
        if (!prefsAGarder(nom)) return
        val prefs = context.getSharedPreferences(nom, Context.MODE_PRIVATE)
        // Effacer d'abord : une clé absente du fichier vaut son défaut, et l'oublier
        // laisserait celle de l'appareil.
        val ed = prefs.edit().clear()
        xml.inputStream().use { flux ->
            val hp = Xml.newPullParser()
            hp.setInput(flux, "UTF-8")
            var clé: String?
            var valeur: String?
            // L'ensemble en cours de lecture, entre <set> et </set>.
            var ens: MutableSet<String>? = null
            var ensNom = ""
            // nextText leaves the parser on the closing tag of the string, and hp.next() then
            // moves past it.
            while (hp.eventType != XmlPullParser.END_DOCUMENT) {
                if (hp.eventType == XmlPullParser.START_TAG) {
                    clé = hp.getAttributeValue(null, "name")
                    valeur = hp.getAttributeValue(null, "value")
                    when (hp.name) {
                        "string" -> if (ens != null) ens.add(hp.nextText())
                            else if (clé != null) ed.putString(clé, hp.nextText())
                        "set" -> { ens = mutableSetOf(); ensNom = clé ?: "" }
                        "int" -> if (clé != null && valeur != null) ed.putInt(clé, valeur.toInt())
                        "long" -> if (clé != null && valeur != null) ed.putLong(clé, valeur.toLong())
                        "float" -> if (clé != null && valeur != null) ed.putFloat(clé, valeur.toFloat())
                        "boolean" -> if (clé != null && valeur != null) ed.putBoolean(clé, valeur.toBoolean())
                    }
                } else if (hp.eventType == XmlPullParser.END_TAG && hp.name == "set") {
                    // Un ensemble sans nom ne s'enregistre pas.
                    if (ens != null && ensNom.isNotEmpty()) ed.putStringSet(ensNom, ens)
                    ens = null
                }
                hp.next()
            }
        }
        // commit writes synchronously, so the preferences are on disk when restaurer returns.
        ed.commit()
    }
}
