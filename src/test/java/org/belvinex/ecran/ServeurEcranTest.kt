package org.belvinex.ecran

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.belvinex.Reglages
import org.belvinex.db.AppDatabase
import org.belvinex.db.PageEntity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** La télé, la télécommande et l'autre téléphone jouent ici en HTTP simple sur 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ServeurEcranTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Filled by the commande lambda, so the test can check which actions reached the app.
     */
    private val commandes = mutableListOf<String>()
    private val page = PageEntity(id = 5, captureId = 1, bookId = 1, detectedPageNum = 12, confirmedPageNum = null,
        side = "DROITE", headerText = "", bodyText = "Il était une fois", footerText = "", confidence = 1f)
    private val serveur = ServeurEcran(ctx,
        etat = { ServeurEcran.Etat("Contes", listOf(page), 0, true, livres = listOf(1 to "Contes"), livreActifId = 1) },
        commande = { a -> commandes += a; "fait : $a" })

    @After fun fin() { serveur.arreter(); AppDatabase.fermer() }

    companion object {
        /** GET : code et corps ; le serveur démarre dans sa tâche, d'où les essais. */
        fun get(chemin: String, jeton: String? = null): Pair<Int, String> {
            repeat(50) {
                try {
                    val c = URL("http://127.0.0.1:${ServeurEcran.PORT}$chemin").openConnection() as HttpURLConnection
                    if (jeton != null) c.setRequestProperty("Jeton", jeton)
                    val code = c.responseCode
                    return code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: "")
                } catch (e: java.net.ConnectException) { Thread.sleep(100) }
            }
            // Reached after about five seconds without a connection.
            error("serveur muet")
        }
    }

    private fun appairer(): String {
        // Pairing must be opened first; while closed, the server answers 403 with erreur ferme.
        serveur.appairage.ouvrir()
        return JSONObject(get("/appairer?type=commande&nom=Salon&appareil=telecommande-1").second).getString("jeton")
    }

    @Test fun identityPairingStateCommandsPagesAndBooks() {
        serveur.demarrer()
        assertEquals(Reglages.idTelephone, JSONObject(get("/identite").second).getString("id"))
        serveur.appairage.fermer()
        val refus = get("/appairer?type=tele&nom=Salon")
        assertEquals(403, refus.first)
        assertEquals("ferme", JSONObject(refus.second).getString("erreur"))
        val jeton = appairer()
        assertEquals("Salon", serveur.appairage.reconnaitre(jeton)?.nom)

        // Without a token, /etat is refused with 403.
        assertEquals(403, get("/etat").first)
        val etat = JSONObject(get("/etat", jeton).second)
        assertEquals("Contes", etat.getString("livre"))
        // The folio is 12, taken from detectedPageNum because confirmedPageNum is null.
        assertEquals(12, etat.getInt("folio"))
        assertEquals(Reglages.nomTelephone, etat.getString("nom"))

        assertEquals("fait : suivante", JSONObject(get("/commande/suivante", jeton).second).getString("message"))
        assertEquals(listOf("suivante"), commandes)

        // Here the token goes in the query string instead of the header.
        val p = JSONObject(get("/page/0?jeton=$jeton").second)
        assertEquals("Il était une fois", p.getString("texte"))
        assertEquals("DROITE", p.getString("cote"))
        // The state holds a single page, so index 1 is a 404.
        assertEquals(404, get("/page/1", jeton).first)

        // The etat lambda has no page counts; the 1 read below comes from this row in the page
        // table.
        runBlocking { AppDatabase.getDatabase(ctx).pageDao().insertPage(page.copy(id = 0)) }
        val livre = JSONObject(get("/livres", jeton).second).getJSONArray("livres").getJSONObject(0)
        assertEquals(1, livre.getInt("id"))
        assertEquals(1, livre.getInt("pages"))
    }

    @Test fun videoStreamsPublishedFrames() {
        serveur.demarrer()
        val jeton = appairer()
        // A raw socket lets the stream be read as it arrives instead of waiting for a finished
        // response.
        Socket("127.0.0.1", ServeurEcran.PORT).use { s ->
            s.soTimeout = 5000
            s.getOutputStream().write("GET /video?jeton=$jeton HTTP/1.1\r\n\r\n".toByteArray())
            // The frame is published after the request is written, and the loop keeps reading
            // until its bytes appear.
            serveur.publierImage("JPEG-1".toByteArray())
            val lu = StringBuilder()
            val tampon = ByteArray(4096)
            while ("JPEG-1" !in lu) lu.append(String(tampon, 0, s.getInputStream().read(tampon)))
            assertTrue(lu.startsWith("HTTP/1.1 200 OK"))
            // The frame goes out with its own content type and a length of 6, the byte count of
            // "JPEG-1".
            assertTrue("Content-Type: image/jpeg\r\nContent-Length: 6\r\n\r\nJPEG-1" in lu)
            // The open socket counts as one video client while it stays connected.
            assertEquals(1, serveur.clientsVideo)
        }
    }
}
