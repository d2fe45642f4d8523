package org.belvinex

import android.app.Activity
import android.app.Presentation
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Locale
import java.util.concurrent.FutureTask
import kotlinx.coroutines.runBlocking
import org.belvinex.camera.FileCamera
import org.belvinex.db.AppDatabase
import org.belvinex.db.BookEntity
import org.belvinex.db.PageEntity
import org.belvinex.ecran.Appairage
import org.belvinex.ecran.ServeurEcran
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** Paramètres, sauvegarde, transfert, télécommande et second écran, depuis MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ReglagesEtTransfertTest {
    /**
     * An empty rule launches nothing itself; it finds the Compose content of the activities that
     * demarrer starts.
     */
    @get:Rule val regle = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Holds every controller started here so fermer can tear it down; a test that destroys one
     * early removes it first, so it is not destroyed twice.
     */
    private val lances = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Makes FileCamera.install run only once per test, even when demarrer is called twice.
     */
    private var cameraPosee = false

    @After fun fermer() {
        lances.forEach { it.pause().stop().destroy() }
        AppDatabase.fermer()
        Reglages::class.java.getDeclaredField("p").let { it.isAccessible = true; it.set(null, null) }
    }

    /** Premier lancement ; la vérification du téléphone qu'il ouvre est refermée, sauf [verification]. */
    private fun demarrer(verification: Boolean = false): MainActivity {
        if (!cameraPosee) FileCamera.install(ctx).also { cameraPosee = true }
        // Each start writes a new plain white JPEG as the camera's next image.
        FileCamera.image = File.createTempFile("vue", ".jpg").apply {
            val bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val c = Robolectric.buildActivity(MainActivity::class.java).setup().also { lances += it }
        assertTrue(attendre { c.get().activeBook != null })
        c.get().verificationOuverte = verification
        return c.get()
    }

    /** Le moteur de synthèse de l'activité, prêt en français. */
    private fun voix(a: MainActivity): ShadowTextToSpeech {
        // ttsManager keeps its engine in a private field named tts, read through reflection to get
        // its Robolectric shadow.
        val ombre = shadowOf(ReflectionHelpers.getField<TextToSpeech>(a.ttsManager, "tts"))
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        // French is declared available before the init listener is called by hand with SUCCESS.
        ombre.onInitListener.onInit(TextToSpeech.SUCCESS)
        return ombre
    }

    /** Le dernier texte dit : la première phrase part 350 ms après l'ouverture de la sortie. */
    private fun dit(ombre: ShadowTextToSpeech): String? {
        // idleFor advances the looper's clock, not the wall clock; 400 ms covers the 350 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return ombre.lastSpokenText
    }

    /**
     * captureId equals the folio; even folios are GAUCHE and odd ones DROITE, so page(id, 12)
     * gives a left page and page(id, 1) a right one.
     */
    private fun page(livre: Int, folio: Int) = PageEntity(captureId = folio, bookId = livre, detectedPageNum = folio,
        confirmedPageNum = null, side = if (folio % 2 == 0) "GAUCHE" else "DROITE", headerText = "",
        bodyText = "Texte $folio", footerText = "", confidence = 1f)

    private fun pages(a: MainActivity, livre: Int) = runBlocking { a.db.pageDao().getPagesByBook(livre) }

    @Test fun lesCommandesHttpPrennentLaPhotoTournentLaPageEtChangentDeLivre() {
        val a = demarrer()
        assertTrue(attendre { identite() })
        Appairage.de(a).ouvrir()
        val jeton = JSONObject(get("/appairer?type=commande&nom=Salon&appareil=t1", null)).getString("jeton")
        fun commande(c: String) = JSONObject(get("/commande/$c", jeton)).getString("message")
        // L'écran de capture ouvre la caméra.
        val livre = a.activeBook!!.id
        // The background thread is started before openCamera, and live capture mode is set by
        // hand.
        a.captureEngine!!.apply { startBackgroundThread(); openCamera() }
        a.isLiveCaptureMode = true
        assertTrue(attendre { a.captureEngine!!.cameraActive })
        // lot switches to batch capture; the capture that follows must leave exactly one capture
        // row for the book.
        assertEquals("Capture par lot : photos mises en attente", commande("lot"))
        assertEquals("Capture", commande("capture"))
        assertTrue(attendre { runBlocking { a.db.captureDao().getCapturesByBook(livre) }.size == 1 })

        // Adds a second book with pages 1 and 2; rafraichirLivres reloads the activity's book list
        // after the inserts, before livre-<id> asks for that book.
        val deux = runBlocking {
            a.db.libraryDao().insertBook(BookEntity(title = "Deux")).toInt()
                .also { id -> listOf(1, 2).forEach { a.db.pageDao().insertPage(page(id, it)) }; a.rafraichirLivres() }
        }
        assertEquals("Livre « Deux »", commande("livre-$deux"))
        assertTrue(attendre { a.activeBook?.id == deux && a.isReadingMode })
        // page+ in reading mode moves from index 0 to 1 and announces the folio as Page 2.
        assertEquals("Page 2", commande("page+"))
        assertEquals(1, a.currentPageIdx)
    }

    @Test fun lesParametresEssaientLaVoixEffacentLesPagesEtNommentLeTelephone() {
        val a = demarrer()
        val ombre = voix(a)
        val livre = a.activeBook!!.id
        runBlocking { a.db.pageDao().insertPage(page(livre, 1)) }
        // Setting this flag opens the settings screen; performScrollTo brings each button into
        // view before it is clicked.
        a.isParametresMode = true
        regle.onNodeWithText("ÉCOUTER").performScrollTo().performClick()
        assertEquals("Bonjour, je suis la voix qui vous lira vos livres.", dit(ombre))
        // Deleting takes two clicks: the button, then the OUI, EFFACER confirmation.
        regle.onNodeWithText("EFFACER LES PAGES DE CE LIVRE").performScrollTo().performClick()
        regle.onNodeWithText("OUI, EFFACER").performScrollTo().performClick()
        assertTrue(attendre { pages(a, livre).isEmpty() })
        regle.onNodeWithText("MODIFIER").performScrollTo().performClick()
        // onNode needs exactly one match, so the name dialog must hold a single node with a
        // set-text action.
        regle.onNode(hasSetTextAction()).performTextReplacement("Cuisine")
        regle.onNodeWithText("Enregistrer").performClick()
        assertEquals("Cuisine", Reglages.nomTelephone)
        regle.onNodeWithText("Cuisine").assertExists()
    }

    @Test fun laSauvegardeEcriteEstRestaureeDansUneAppliVide() {
        // La sauvegarde va dans Documents/BelviNex (MediaStore) : ici, dans ce fichier.
        val zip = File(ctx.cacheDir, "sauvegarde.zip")
        // (première insertion dans le résolveur : son numéro est 1)
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(Uri.parse("${MediaStore.Files.getContentUri("external")}/1")) { zip.outputStream() }
        // The first book gets one page, so the backup holds content that can be checked after the
        // restore.
        val a = demarrer()
        val ombre = voix(a)
        val titre = a.activeBook!!.title
        runBlocking { a.db.pageDao().insertPage(page(a.activeBook!!.id, 1)) }
        a.isParametresMode = true
        regle.onNodeWithText("SAUVEGARDER").performScrollTo().performClick()
        // Each try calls dit, which advances the looper by 400 ms, until the confirmation is
        // spoken.
        assertTrue(attendre { dit(ombre) == "Sauvegarde terminée, dans le dossier Documents, BelviNex." })
        // The first activity is destroyed and removed from lances before its data is wiped.
        lances.removeAt(0).pause().stop().destroy()

        // Appli vide : ni base ni réglages.
        AppDatabase.fermer()
        // Deleting the database file and clearing the reglages preferences with a synchronous
        // commit leaves an app with neither.
        ctx.deleteDatabase("lecture_ocr_db")
        ctx.getSharedPreferences("reglages", Context.MODE_PRIVATE).edit().clear().commit()
        val b = demarrer()
        assertTrue(pages(b, b.activeBook!!.id).isEmpty())
        b.isParametresMode = true
        regle.onNodeWithText("RESTAURER UNE SAUVEGARDE").performScrollTo().performClick()
        // The restore button starts a system document picker for a result; its answer is fed back
        // by hand with the zip's file URI.
        val choix = shadowOf(b).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, choix.intent.action)
        shadowOf(b).receiveResult(choix.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        // A non-null restaurationProposee means the backup was read and is now offered; RESTAURER
        // confirms it.
        assertTrue(attendre { b.restaurationProposee != null })
        regle.onNodeWithText("RESTAURER").performClick()
        // La base remplacée est lue à part, sans ouvrir celle de l'appli pendant la restauration.
        assertTrue(attendre { !Sauvegarde.enCours && textes() == listOf("Texte 1") })
        // After the restore, the library holds only the saved book's title, not the book made by
        // the second launch.
        assertEquals(listOf(titre), runBlocking { AppDatabase.getDatabase(ctx).libraryDao().getAllBooks() }.map { it.title })
    }

    @Test fun uneAppliEnvoieSaBibliothequeUneAutreLaRecoitAvecLeCode() {
        val ancien = demarrer()
        val voixAncien = voix(ancien)
        assertTrue(attendre { identite() })
        runBlocking { ancien.db.pageDao().insertPage(page(ancien.activeBook!!.id, 1)) }
        ancien.isParametresMode = true
        regle.onNodeWithText("ENVOYER À UN NOUVEAU TÉLÉPHONE").performScrollTo().performClick()
        // Le code est dit sur l'ancien téléphone.
        var code = ""
        // The four digits are spoken separated by commas; "3, 0, 7, 1" is joined into the code
        // 3071.
        assertTrue(attendre {
            Regex("Le code à taper est : (\\d), (\\d), (\\d), (\\d)").find(dit(voixAncien) ?: "")
                ?.also { code = it.groupValues.drop(1).joinToString("") } != null
        })
        // Le nouveau téléphone, sur cette machine : la passerelle du Wi-Fi y mène (repli sans mDNS).
        passerelleLocale(ctx)
        // The receiving side is a second MainActivity in the same process, with its own controller
        // in lances.
        val nouveau = demarrer()
        nouveau.recevoirBibliotheque()
        fun taper(c: String) = c.forEach { regle.onNodeWithText(it.toString()).performClick() }
        assertTrue(attendre { regle.onAllNodesWithText("Code affiché sur l'ancien téléphone :").fetchSemanticsNodes().isNotEmpty() })
        // Builds a code that cannot match: one more, wrapped to four digits, so 3071 gives 3072
        // and 9999 gives 0000.
        taper("%04d".format((code.toInt() + 1) % 10000))
        // The wrong code must be refused before the right one is typed; the wait looks for two
        // nodes that contain Code faux.
        assertTrue(attendre { regle.onAllNodesWithText("Code faux", substring = true).fetchSemanticsNodes().size == 2 })
        taper(code)
        assertTrue(attendre { regle.onAllNodesWithText("Bibliothèque transmise à", substring = true).fetchSemanticsNodes().isNotEmpty() })
        assertEquals(listOf("Texte 1"), textes())
    }

    @Test fun leSecondEcranMontreLaPageEnLecture() {
        val a = demarrer()
        runBlocking { a.db.pageDao().insertPage(page(a.activeBook!!.id, 12)) }
        // The pages and reading mode are set directly on the activity, without going through the
        // library screen.
        a.pagesList = pages(a, a.activeBook!!.id)
        a.isReadingMode = true
        // un écran externe (Display.TYPE_EXTERNAL) qui accepte les présentations
        val tele = ShadowDisplayManager.addDisplay("w960dp-h540dp", 2)
        // FLAG_PRESENTATION lets the display take a Presentation; the 300 ms idle gives the
        // activity time to open one there.
        shadowOf(a.getSystemService(DisplayManager::class.java)!!.getDisplay(tele)).setFlags(Display.FLAG_PRESENTATION)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val presentation = ShadowDialog.getLatestDialog() as Presentation
        assertEquals(tele, presentation.display.displayId)
        // The page body is looked for among the text of every TextView in the presentation's
        // window.
        assertTrue(textes(presentation.window!!.decorView).any { "Texte 12" in it })
    }

    @Test fun laVerificationDuTelephoneListeSesControlesEtDitLeBilan() {
        val a = demarrer(verification = true)
        val ombre = voix(a)
        // l'essai de la voix attend 6 s au plus : l'horloge avance
        repeat(600) { if (ombre.lastSpokenText?.startsWith("Vérification terminée") != true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5) } }
        assertTrue(ombre.lastSpokenText!!.startsWith("Vérification terminée"))
        // The spoken summary must not name Appareil photo, yet the screen list checked below shows
        // that control; the failure message is the spoken text.
        assertFalse(ombre.lastSpokenText!!, "Appareil photo" in ombre.lastSpokenText!!)
        for (c in listOf("Appareil photo", "Mémoire", "Reconnaissance du texte", "Voix française", "Wi-Fi", "Écran sans fil"))
            assertTrue(c, regle.onAllNodesWithText(c, substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun laTelecommandeDuTelephoneEnvoieUnOrdreALaTele() {
        val a = demarrer()
        assertTrue(attendre { identite() })
        Appairage.de(a).ouvrir()
        // type=tele pairs the TV side, whose token is used both for its own reports and for
        // reading its orders.
        val tele = JSONObject(get("/appairer?type=tele&nom=Salon&appareil=tv1", null)).getString("jeton")
        // La télé dit son écran ; elle demande l'état sans cesse (ainsi reliée).
        get("/tele?ctx=accueil", tele)
        regle.onNodeWithText("TÉLÉCOMMANDE TV").performScrollTo().performClick()
        get("/etat", tele)
        // Sondage du contexte de la télé : toutes les secondes, puis 300 ms une fois ouverte.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // la touche LOUPE de la télécommande, posée sur celle de l'accueil
        regle.onAllNodesWithText("LOUPE", useUnmergedTree = true).onLast().performClick()
        // Reads the orders since index 0: the LOUPE key must have sent exactly one, carrying
        // PROG_BLUE.
        val ordres = JSONObject(get("/ordres?depuis=0", tele)).getJSONArray("ordres")
        assertTrue(ordres.toString(), ordres.length() == 1 && "PROG_BLUE" in ordres.getString(0))
        // VOLUME + held 1.5 s: sent at the press, then again while it stays held.
        val volume = regle.onAllNodesWithText("VOLUME +", useUnmergedTree = true).onLast()
        volume.performTouchInput { down(center) }
        // 30 steps of 50 ms hold the key for 1.5 s; the looper and the Compose clock advance
        // together so the repeat keeps firing.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); regle.mainClock.advanceTimeBy(50) }
        volume.performTouchInput { up() }
        val suite = JSONObject(get("/ordres?depuis=0", tele)).getJSONArray("ordres")
        assertTrue(suite.toString(), (0 until suite.length()).count { "volume+" in suite.getString(it) } > 1)
    }

    /**
     * Walks the view tree depth-first and collects the text of each TextView; other leaf views add
     * nothing.
     */
    private fun textes(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { textes(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reads the bodyText of every page from the database file, opened read-only outside
     * AppDatabase. Any failure, such as a missing file or table during a restore, gives an empty
     * list, so this can be polled.
     */
    private fun textes(): List<String> = try {
        SQLiteDatabase.openDatabase(ctx.getDatabasePath("lecture_ocr_db").path, null, SQLiteDatabase.OPEN_READONLY).use { b ->
            b.rawQuery("SELECT bodyText FROM pages", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        }
    } catch (e: Exception) { emptyList() }

    /** GET sur le serveur d'écran ; le fil principal tourne pendant l'attente de la réponse. */
    private fun get(chemin: String, jeton: String?): String {
        val requete = FutureTask {
            val c = URL("http://127.0.0.1:${ServeurEcran.PORT}$chemin").openConnection() as HttpURLConnection
            if (jeton != null) c.setRequestProperty("Jeton", jeton)
            c.inputStream.bufferedReader().readText()
        }
        Thread(requete).start()
        // The request runs on its own thread while the main looper is idled every 10 ms; get()
        // returns the body or rethrows the failure.
        while (!requete.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return requete.get()
    }

    private fun identite() = try { URL("http://127.0.0.1:${ServeurEcran.PORT}/identite").readText(); true } catch (e: Exception) { false }

    private fun attendre(condition: () -> Boolean): Boolean {
        // Tries up to 200 times, 50 ms apart, for about 10 s, idling the main looper before each
        // check of the condition.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return true; Thread.sleep(50) }
        return false
    }
}
