/*
 * Robolectric tests that launch MainActivity and check from outside its first-launch book, its
 * services and the HTTP screen server on ServeurEcran.PORT. Every test starts through demarrer,
 * which idles the main looper until activeBook is set. Calls then go through get, which sends the
 * request from a worker thread and idles the main looper meanwhile. Commands need a token:
 * Appairage opens pairing, /appairer returns the token, and get sends it in the Jeton header.
 */
package org.belvinex

import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.FutureTask
import kotlinx.coroutines.runBlocking
import org.belvinex.db.AppDatabase
import org.belvinex.db.PageEntity
import org.belvinex.ecran.Appairage
import org.belvinex.ecran.ServeurEcran
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Runs after each test; p is a private static field, so it is reached and set back to null
     * through reflection.
     */
    @After fun fermer() {
        AppDatabase.fermer()
        Reglages::class.java.getDeclaredField("p").let { it.isAccessible = true; it.set(null, null) }
    }

    private fun demarrer() = Robolectric.buildActivity(MainActivity::class.java).setup().also { c ->
        // Premier lancement : un premier livre est créé et ouvert.
        assertTrue(attendre { shadowOf(Looper.getMainLooper()).idle(); c.get().activeBook != null })
    }

    @Test fun demarreAvecSesServicesPuisSArreteProprement() {
        val controleur = demarrer()
        val activite = controleur.get()
        assertEquals(1, runBlocking { activite.db.libraryDao().getAllBooks() }.size)
        assertNotNull(activite.ttsManager)
        assertNotNull(activite.captureEngine)
        // Le serveur d'écran répond sur son port, puis se tait une fois l'activité détruite.
        assertTrue(attendre { identite() != null })
        // Destroying the activity must shut the server down: identite turns null once the
        // connection fails.
        controleur.pause().stop().destroy()
        assertTrue(attendre { identite() == null })
    }

    @Test fun leServeurDEcranMontreLEtatEtPasseLesCommandesALActivite() {
        val controleur = demarrer()
        val activite = controleur.get()
        assertTrue(attendre { identite() != null })
        Appairage.de(activite).ouvrir()
        // The pairing call carries no token yet; its JSON answer holds the one that every later
        // request sends.
        val jeton = JSONObject(get("/appairer?type=commande&nom=Salon&appareil=t1", null)).getString("jeton")
        assertEquals(activite.activeBook!!.title, JSONObject(get("/etat", jeton)).getString("livre"))
        fun commande(a: String) = JSONObject(get("/commande/$a", jeton)).getString("message")
        // Cadences de la photo automatique : 1,5 s par défaut, puis la suivante et retour.
        assertEquals("Photo automatique après 2 s d'immobilité", commande("cadence+"))
        // cadence+ goes from the 1500 ms default to 2000 ms, as read back from Reglages; cadence-
        // then returns to 1.5 s.
        assertEquals(2000L, Reglages.delaiStabilisationMs)
        assertEquals("Photo automatique après 1,5 s d'immobilité", commande("cadence-"))
        assertEquals("Pas en lecture", commande("page+"))
        assertEquals("caméra fermée", commande("capture"))
        assertEquals("commande inconnue : voler", commande("voler"))
        controleur.pause().stop().destroy()
    }

    @Test fun laCaptureGuideeViseLaDoublePageQuiSuitLaDerniereSaisie() {
        val controleur = demarrer()
        val activite = controleur.get()
        assertTrue(attendre { identite() != null })
        Appairage.de(activite).ouvrir()
        val jeton = JSONObject(get("/appairer?type=commande&nom=Salon&appareil=t2", null)).getString("jeton")
        val livre = activite.activeBook!!
        // Livre des pages 1 à 6 dont la double page 2-3 est saisie (pages paires à gauche).
        runBlocking {
            // Bounds 1 to 6 with pages 2 and 3 saved leave 6 − 2 = 4 pages to capture, the count
            // that the guidance reports below.
            activite.db.libraryDao().majBornes(livre.id, 1, 6)
            for ((folio, cote) in listOf(2 to "GAUCHE", 3 to "DROITE"))
                activite.db.pageDao().insertPage(PageEntity(captureId = 1, bookId = livre.id, detectedPageNum = folio,
                    confirmedPageNum = null, side = cote, headerText = "", bodyText = "Texte $folio", footerText = "", confidence = 1f))
        }
        // Bornes écrites en base seulement : rouvrir le livre ne les efface pas.
        get("/commande/livre-${livre.id}", jeton)
        // The livre-<id> command reloads pagesList on the main thread, so the wait idles the
        // looper on each try.
        assertTrue(attendre { shadowOf(Looper.getMainLooper()).idle(); activite.pagesList.size == 2 })
        assertEquals("Capture de « ${livre.title} »", JSONObject(get("/commande/capturer", jeton)).getString("message"))
        // The spread that follows 2-3 is 4-5, so the guidance names pages 4 and 5.
        assertEquals("PAGES 4 ET 5 · Capture guidée · 4 à saisir", JSONObject(get("/etat", jeton)).getString("guidage"))
        controleur.pause().stop().destroy()
    }

    /** GET sur le serveur de l'activité ; le fil principal tourne pendant l'attente de la réponse. */
    private fun get(chemin: String, jeton: String?): String {
        val requete = FutureTask {
            val c = URL("http://localhost:${ServeurEcran.PORT}$chemin").openConnection() as HttpURLConnection
            if (jeton != null) c.setRequestProperty("Jeton", jeton)
            c.inputStream.bufferedReader().readText()
        }
        Thread(requete).start()
        // The request thread blocks on the server while the main looper is idled every 10 ms;
        // get() then returns the body or rethrows the request's failure wrapped in an
        // ExecutionException.
        while (!requete.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return requete.get()
    }

    /**
     * Any IOException, such as a refused connection, gives null, so this works as an up/down
     * probe.
     */
    private fun identite(): String? =
        try { URL("http://localhost:${ServeurEcran.PORT}/identite").readText() } catch (e: IOException) { null }

    private fun attendre(condition: () -> Boolean): Boolean {
        // Tries up to 100 times, 50 ms apart, for about 5 s; the looper is not idled here, so
        // conditions that need main-thread work idle it themselves.
        repeat(100) { if (condition()) return true; Thread.sleep(50) }
        return false
    }
}
