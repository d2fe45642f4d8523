/*
 * Runs a small blocking HTTP/1.1 server on a fixed port, with one daemon thread per connection,
 * and announces it over NSD so paired devices on the local network can find the phone. servir
 * parses each request and answers identity, pairing and transfer paths before any token check. For
 * other paths it requires a token that appairage recognises, takes one Etat snapshot through the
 * etat lambda and routes on the path. Three pieces of state cross threads: the order queue that
 * envoyerATele fills and /ordres drains by long polling, the latest frame that publierImage
 * replaces and servirVideo streams as MJPEG, and the offer that servirTransfert guards with a
 * three-attempt code. demarrer must run before anything is served, and arreter closes the socket
 * and withdraws the announcement.
 */
package org.belvinex.ecran

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.belvinex.Reglages
import org.belvinex.db.AppDatabase
import org.belvinex.db.PageEntity
import org.belvinex.ocr.Cesure

// Serveur HTTP local + annonce NSD. Le téléphone se met à l'écoute, s'annonce
// sur le réseau local « BelviNex-<id> » type _belvinex._tcp, et la télécommande
// lit son état par polling. Endpoints :
//   GET /identite       -> identité du téléphone
//   GET /etat           -> état courant
//   GET /page/{n}       -> contenu d'une page (texte + layout)
//   GET /image/{n}      -> jpeg de la page n
//   GET /video          -> flux MJPEG
class ServeurEcran(
    private val context: Context,
    private val etat: () -> Etat,
    private val commande: (String) -> String = { "commande inconnue" },
) {
    // PORT is used both to bind the ServerSocket and in the NSD record, so clients that discover
    // the service connect to the port that is actually listening.
    companion object {
        private const val TAG = "ServeurEcran"
        const val PORT = 8765
        const val TYPE_SERVICE = "_belvinex._tcp."
    }

    // Written by the listening thread once bind succeeds and cleared by arreter; volatile so
    // demarrer and arreter on other threads see the current socket.
    @Volatile private var socket: ServerSocket? = null
    // Listener and manager from the last registerService call that did not throw; both are needed
    // to unregister that same announcement later.
    private var annonce: NsdManager.RegistrationListener? = null
    private var nsd: NsdManager? = null

    /** Appairage : appareils enregistrés (jetons). */
    val appairage = Appairage.de(context)

    /** Une offre de transfert : un ZIP préparé, servi à la prochaine demande. */
    class Offre(
        val fichier: File,
        val code: String,
        val jusqua: Long,        // epoch ms
        val livres: Int,
        val pages: Int,
    ) {
        // Recomputed on every read, so an offer expires by itself once the clock passes jusqua,
        // without any thread clearing it.
        val ouverte get() = System.currentTimeMillis() < jusqua
        // Counts wrong codes; servirTransfert increments it only inside synchronized on this
        // offer, and a count of 3 closes the offer.
        @Volatile var codesFaux = 0
        // Bytes of the ZIP sent so far: reset to 0 at the start of each /transfert/zip and raised
        // after each chunk, so another thread can read progress.
        @Volatile var envoyes = 0L
        // True only while a ZIP send is running; a finally block clears it even when the copy
        // throws.
        @Volatile var envoiEnCours = false
    }
    // Replaced or cleared from other threads; servirTransfert reads it once into a local, so a
    // concurrent clear does not affect a request already running.
    @Volatile var offre: Offre? = null
    /** Appelé à chaque étape du transfert. */
    @Volatile var surTransfert: (String) -> Unit = {}

    // Sent as the nested "couverture" object of /etat; when the Etat field is null, org.json drops
    // that key from the response.
    data class EtatCouverture(
        val etape: String,
        val message: String,
        val titreLu: String,
        val titreActuel: String,
        val livreId: Int,
    )

    // Snapshot returned by the etat lambda once per authorised request; every route in that
    // request reads the same snapshot, so one response stays consistent.
    data class Etat(
        val livre: String,
        val pages: List<PageEntity>,
        val pageCourante: Int,
        val lecture: Boolean,
        val gain: Float = 2.3f,
        val pointNoir: Float = -336.6f,
        val cadrage: Boolean = false,
        val decor: String = "",
        val decorNumero: Int = 0,
        val ecranLecture: String = "INVERSE",
        val lectureMuette: Boolean = false,
        val ecran: String = "accueil",
        val menuTele: String = "HAUT",
        val masquees: List<Int> = emptyList(),
        val boutonMiseAuPoint: Boolean = false,
        val derniereAction: String = "lecture",
        val livres: List<Pair<Int, String>> = emptyList(),   // (id, titre)
        val livreActifId: Int = -1,
        val reglageContraste: Boolean = true,
        val loupeInverse: Boolean = true,
        val loupeNoir: Int = 64,
        val loupeAudioInverse: Boolean = true,
        val reprise: String = "",
        val repriseNumero: Int = 0,
        val repriseForcable: Boolean = false,
        val couvertures: Map<Int, String> = emptyMap(),   // id -> chemin image
        val couverture: EtatCouverture? = null,
        val termines: Set<Int> = emptySet(),
        val guidage: String = "",
        val retourCapture: Boolean = false,
        val voix: String = "",
        val chiffres: Boolean = false,
        val traitement: String = "",
        val avancementTraitement: Float = -1f,
        val loupeAudio: Int = 0,
        val loupeTexte: String = "",
        val loupeJpeg: ByteArray? = null,
        val loupePageUnique: Boolean = false,
        val cadrePage: String = "",
    )

    // Volatils : lus en tâche HTTP, modifiés en autre tâche.
    @Volatile private var derniereCle = ""
    // Exposed by /etat; it rises by one each time a request sees a key different from derniereCle,
    // so the remote can spot a change without comparing every field.
    @Volatile private var version = 0
    // Télécommande : contexte courant, posé par /tele et rendu par /etat.
    @Volatile var contexteTele = ""
        private set
    /** Version de la télécommande, lue dans /etat. */
    @Volatile var versionTele = ""
        // Filled from the version= text of an authorised /etat request, decoded as UTF-8 and kept
        // raw if decoding throws; an empty value leaves the previous one.
        private set
    /** Information posée par la télécommande via /tele. */
    @Volatile var infoTele = ""
        private set

    // Ordres téléphone -> télécommande : le téléphone les pose,
    // la télécommande les cueille en long polling.
    private val verrouOrdres = Object()
    // Number of the last posted order; only touched under verrouOrdres, which is also the monitor
    // that long-polling requests wait on.
    private var numeroOrdre = 0
    // Holds (number, order) pairs; envoyerATele keeps only the 20 newest, so a remote more than 20
    // orders behind misses the oldest.
    private val ordres = kotlin.collections.ArrayDeque<Pair<Int, String>>()

    /** Pose un ordre. Faux si la télécommande n'est pas reliée. */
    fun envoyerATele(ordre: String): Boolean {
        // The remote counts as connected only if a non-commande /etat arrived within the last 4000
        // ms; otherwise nothing is queued and the caller gets false.
        if (!teleReliee) return false
        synchronized(verrouOrdres) {
            numeroOrdre += 1
            ordres.addLast(numeroOrdre to ordre)
            while (ordres.size > 20) ordres.removeFirst()
            // Wakes every /ordres request blocked in ordresDepuis, so each one sees the new number
            // at once.
            verrouOrdres.notifyAll()
        }
        return true
    }

    /** Ordres postérieurs à [depuis], attendus jusqu'à 15 s. */
    private fun ordresDepuis(depuis: Int): Pair<Int, List<String>> {
        synchronized(verrouOrdres) {
            // A negative number, or one above the counter (for example after the phone restarted
            // and numbering began again at 0), returns at once with the current number and no
            // orders, so the remote can resynchronise.
            if (depuis < 0 || depuis > numeroOrdre) return numeroOrdre to emptyList()
            // The loop recomputes the time left after each wakeup, so an early wakeup only waits
            // for what remains of the 15 s; wait releases the monitor meanwhile.
            val limite = System.currentTimeMillis() + 15_000
            while (numeroOrdre == depuis) {
                val reste = limite - System.currentTimeMillis()
                if (reste <= 0) break
                verrouOrdres.wait(reste)
            }
            // With numeroOrdre 25 and the queue holding 6 to 25, depuis 23 returns (25, orders 24
            // and 25); depuis 3 returns all 20 queued orders, because 4 and 5 were dropped. A
            // timeout returns (depuis, empty).
            return numeroOrdre to ordres.filter { it.first > depuis }.map { it.second }
        }
    }
    // Flux vidéo : dernière image publiée et son numéro.
    @Volatile private var numeroVideo = 0
    private val verrouVideo = Object()
    // Only the newest frame is kept, so a slow spectator skips the frames it could not send in
    // time.
    @Volatile private var imageVideo: ByteArray? = null
    // Open /video streams: incremented on entry to servirVideo and decremented in its finally
    // block.
    private val spectateurs = AtomicInteger(0)

    /** Une télécommande a-t-elle réclamé l'état très récemment ? */
    val teleReliee: Boolean get() = System.currentTimeMillis() - derniereDemandeEtat < 4000

    /** Pareil pour le client « commande ». */
    val commandeReliee: Boolean get() = System.currentTimeMillis() - derniereDemandeCommande < 4000

    // Nom de l'annonce effectivement enregistrée par Android (après résolution
    // de collision).
    @Volatile private var nomAnnonce = ""
    // Time of the last /etat from any client other than "commande"; with a poll at 10 000 ms,
    // teleReliee holds at 13 999 ms but not at 14 000 ms.
    @Volatile private var derniereDemandeEtat = 0L
    // Same stamp for requests with client=commande, read by commandeReliee.
    @Volatile private var derniereDemandeCommande = 0L

    /** Nombre de spectateurs du flux vidéo. */
    val clientsVideo: Int get() = spectateurs.get()

    fun demarrer() {
        // Runs on every call, before the early return, so settings are loaded even when the server
        // is already up.
        Reglages.init(context)
        if (socket != null) return
        // Binding and the accept loop run on a daemon thread, so demarrer returns at once; if the
        // bind throws, the error is logged and the thread ends, while annoncer below still runs.
        thread(name = "ServeurEcran", isDaemon = true) {
            try {
                val s = ServerSocket(PORT)
                socket = s
                Log.i(TAG, "écoute sur le port $PORT")
                while (!s.isClosed) {
                    // arreter closes the socket, which makes accept throw SocketException and ends
                    // the loop.
                    val client = try { s.accept() } catch (e: SocketException) { break }
                    // Each connection gets its own daemon thread; servir answers a single request
                    // and then closes the socket.
                    thread(isDaemon = true) { servir(client) }
                }
            } catch (e: Exception) {
                Log.w(TAG, "serveur arrêté : ${e.message}")
            }
        }
        annoncer()
    }

    fun arreter() {
        // Closing the socket first stops the accept loop.
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        // Unregister errors are ignored, so both fields are cleared in every case.
        try { annonce?.let { nsd?.unregisterService(it) } } catch (_: Exception) {}
        annonce = null
    }

    /** Renouvelle l'annonce. */
    fun reannoncer() {
        // Withdraws the current announcement, then registers again; annoncer reads the id and name
        // from Reglages anew.
        try { annonce?.let { nsd?.unregisterService(it) } } catch (_: Exception) {}
        annonce = null
        annoncer()
    }

    private fun annoncer() {
        // Nom de service : BelviNex-<id du téléphone>.
        val info = NsdServiceInfo().apply {
            serviceName = "BelviNex-${Reglages.idTelephone}"
            serviceType = TYPE_SERVICE
            port = PORT
            // Any exception here is ignored, so the service is still announced, only without the
            // "nom" attribute.
            try { setAttribute("nom", Reglages.nomTelephone) } catch (_: Exception) {}
        }
        // On retient le NsdManager et l'écouteur pour pouvoir désinscrire l'annonce.
        nomAnnonce = info.serviceName
        val ecoute = object : NsdManager.RegistrationListener {
            // Android may rename the service on a name collision; the name in this callback is the
            // one clients discover.
            override fun onServiceRegistered(s: NsdServiceInfo) { nomAnnonce = s.serviceName
                Log.i(TAG, "annoncé : ${s.serviceName}") }
            // A refusal is only logged; nsd and annonce were still set, because registerService
            // itself returned normally.
            override fun onRegistrationFailed(s: NsdServiceInfo, code: Int) {
                Log.w(TAG, "annonce refusée : $code")
            }
            override fun onServiceUnregistered(s: NsdServiceInfo) {}
            override fun onUnregistrationFailed(s: NsdServiceInfo, code: Int) {}
        }
        try {
            val mgr = context.getSystemService(Context.NSD_SERVICE) as NsdManager
            mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, ecoute)
            // These are assigned only when registerService did not throw, so arreter and
            // reannoncer never unregister a listener that was never passed to the manager.
            nsd = mgr
            annonce = ecoute
        } catch (e: Exception) {
            Log.w(TAG, "annonce impossible : ${e.message}")
        }
    }

    // Transfert : info libre, le reste exige le code de l'offre (3 essais).
    private fun servirTransfert(c: Socket, chemin: String, requete: String) {
        val out = c.getOutputStream()
        fun json(code: Int, j: JSONObject) =
            repondre(out, code, "application/json; charset=utf-8", j.toString().toByteArray())

        // The offer is usable only while open and while its file still exists as a regular file;
        // otherwise every transfer path, info included, answers 404 with ouvert false.
        val o = offre?.takeIf { it.ouverte && it.fichier.isFile }
        if (o == null) {
            json(404, JSONObject().put("ouvert", false))
            return
        }
        // Needs no code, so the receiver can show book count, page count and size before the user
        // types the code.
        if (chemin == "/transfert/info") {
            json(200, JSONObject().put("ouvert", true)
                .put("id", Reglages.idTelephone)
                .put("nom", Reglages.nomTelephone)
                .put("livres", o.livres)
                .put("pages", o.pages)
                .put("taille", o.fichier.length())
                .put("versionBase", 12))
            return
        }
        // Code comparé et compté sous le verrou de l'offre : des requêtes simultanées n'ont que trois essais en tout.
        val faux = synchronized(o) { if (o.codesFaux < 3 && parametre(requete, "code") == o.code) 0 else ++o.codesFaux }
        if (faux > 0) {
            val ferme = faux >= 3
            if (ferme) offre = null
            json(403, JSONObject().put("erreur", "code").put("ouvert", !ferme))
            // Callbacks are wrapped in try, so an exception in the listener cannot break the
            // response.
            try { surTransfert(if (ferme) "ferme" else "code") } catch (_: Exception) {}
            return
        }
        when (chemin) {
            "/transfert/zip" -> {
                o.envoyes = 0L
                o.envoiEnCours = true
                try { surTransfert("envoi") } catch (_: Exception) {}
                try {
                    val envoye = try {
                        // Headers are written by hand rather than through repondre because the
                        // body is streamed from the file instead of held in memory; Content-Length
                        // is the file length at this moment.
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/zip\r\nContent-Length: "
                            + o.fichier.length()
                            + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").toByteArray())
                        // Copies in 64 KiB chunks and adds each chunk to envoyes after it is
                        // written.
                        val tampon = ByteArray(65536)
                        FileInputStream(o.fichier).use { entree ->
                            while (true) {
                                val lus = entree.read(tampon)
                                if (lus < 0) break
                                out.write(tampon, 0, lus)
                                o.envoyes += lus
                            }
                        }
                        out.flush()
                        true
                    } catch (e: Exception) {
                        // Covers a client that disconnects mid-send; the listener then receives
                        // "interrompu" instead of "envoye".
                        Log.w(TAG, "transfert interrompu : ${e.message}")
                        false
                    }
                    try { surTransfert(if (envoye) "envoye" else "interrompu") } catch (_: Exception) {}
                } finally {
                    o.envoiEnCours = false
                }
            }
            "/transfert/fini" -> {
                // The receiver confirms the download: the reply is written first, then the offer
                // is closed and the listener gets "fini:" followed by the decoded nom parameter,
                // or nothing.
                json(200, JSONObject().put("ok", true))
                offre = null
                try { surTransfert("fini:" + (parametre(requete, "nom") ?: "")) } catch (_: Exception) {}
            }
            else -> json(404, JSONObject().put("ouvert", true))
        }
    }

    // Served without a token; it is also the base of the pairing replies and of the token-error
    // reply.
    private fun identite(): JSONObject = JSONObject()
        .put("id", Reglages.idTelephone)
        .put("nom", Reglages.nomTelephone)
        .put("appairage", appairage.ouverte)

    private fun servir(client: Socket) {
        client.use {
            try {
                // A 20 s read timeout, so a client that connects but sends nothing releases its
                // thread.
                it.soTimeout = 20_000   // client collé mais muet = socket libérée
                val lecteur = BufferedReader(InputStreamReader(it.getInputStream()))
                // A connection closed before any request line ends here with no response.
                val ligneRequete = lecteur.readLine() ?: return
                // jeton appareil éventuel : en-tête ou paramètre de requête
                var jeton: String? = null
                // Reads header lines up to the blank line and keeps only a Jeton header (name
                // matched ignoring case, value trimmed); no request body is ever read.
                while (true) {
                    val l = lecteur.readLine() ?: break
                    if (l.isEmpty()) break
                    if (l.startsWith("Jeton:", true)) jeton = l.substringAfter(':').trim()
                }
                val parties = ligneRequete.split(" ")
                // Anything other than GET, or a request line without a target, gets 405.
                if (parties.size < 2 || parties[0] != "GET") {
                    repondre(it.getOutputStream(), 405, "text/plain",
                        "GET seulement".toByteArray())
                    return
                }
                // Drops the query and trailing slashes, so "/etat/?jeton=x" routes as "/etat" and
                // "/" becomes ""; parties[1] keeps the full target for parametre.
                val chemin = parties[1].substringBefore('?').trimEnd('/')
                // A Jeton header wins; the jeton query parameter is used only when no header was
                // sent.
                if (jeton == null) jeton = parametre(parties[1], "jeton")

                // The first true branch wins. Identity, transfer and pairing return before the
                // token check. For a recognised token the check is false, so only /etat has work
                // here; every authorised request then falls through to the routing below.
                when {
                    // Identité : toujours libre.
                    chemin == "/identite" -> {
                        it.getOutputStream().writeJson(identite())
                        return
                    }

                    // Transfert : contrôlé par le code de l'offre.
                    chemin.startsWith("/transfert/") -> {
                        servirTransfert(it, chemin, parties[1])
                        return
                    }

                    chemin == "/appairer" -> {
                        // type defaults to "tele"; a null result answers 403 with erreur "ferme",
                        // otherwise the reply carries the new device's jeton.
                        val appareil = appairage.appairer(
                            parametre(parties[1], "type") ?: "tele",
                            parametre(parties[1], "nom") ?: "",
                            parametre(parties[1], "appareil") ?: "",
                        )
                        if (appareil == null) repondre(it.getOutputStream(), 403,
                            "application/json; charset=utf-8",
                            identite().put("erreur", "ferme").toString().toByteArray())
                        else it.getOutputStream().writeJson(
                            identite().put("jeton", appareil.jeton))
                        return
                    }

                    // Le reste exige un appareil reconnu.
                    appairage.reconnaitre(jeton) == null -> {
                        it.getOutputStream().writeJson(
                            identite().put("erreur", "jeton"), 403)
                        return
                    }

                    // La télécommande pousse sa version avec /etat.
                    chemin == "/etat" -> {
                        // Found by plain text search for the first "version=" anywhere in the
                        // target, up to the next '&', not through parametre.
                        val v = parties[1].substringAfter("version=", "")
                            .substringBefore('&')
                        if (v.isNotEmpty()) versionTele = try {
                            URLDecoder.decode(v, "UTF-8") } catch (_: Exception) { v }
                    }
                }

                // Taken for every authorised request, including /video, /ordres and unknown paths.
                val e = etat()
                // Version incrémentée à chaque changement de livre, page,
                // nombre de pages, écran ou reprise.
                val cle = "${e.livre}|${e.pageCourante}|${e.pages.size}|${e.ecran}|${e.repriseNumero}"
                if (cle != derniereCle) { derniereCle = cle; version += 1 }
                when {
                    chemin == "/livres" -> it.getOutputStream().writeJson(
                        JSONObject().put("actif", e.livreActifId).put("livres", JSONArray().apply {
                            // runBlocking holds this request thread until the database count ends;
                            // any failure leaves an empty map, so every book reports 0 pages.
                            val nombres = try {
                                runBlocking {
                                    AppDatabase.getDatabase(this@ServeurEcran.context)
                                        .pageDao().compterPagesParLivre()
                                }.associate { r -> r.livre to r.pages }
                            } catch (t: Exception) { emptyMap<Int, Int>() }
                            e.livres.forEach { (id, titre) ->
                                put(JSONObject().put("id", id).put("titre", titre)
                                    .put("couverture", e.couvertures[id]?.let(::File)?.exists() == true)
                                    .put("termine", id in e.termines)
                                    .put("pages", nombres[id] ?: 0))
                            }
                        }))
                    // Long polling : numéro courant et ordres postérieurs.
                    chemin == "/ordres" -> {
                        // A missing or non-numeric depuis becomes -1, which ordresDepuis answers
                        // at once with the current number, for a first call.
                        val depuis = parametre(parties[1], "depuis")?.toIntOrNull() ?: -1
                        // May block up to 15 s; soTimeout limits socket reads only, not this wait.
                        val (num, list) = ordresDepuis(depuis)
                        it.getOutputStream().writeJson(JSONObject()
                            .put("numero", num).put("ordres", JSONArray(list)))
                    }
                    chemin == "/tele" -> {
                        // Contexte envoyé par la télécommande.
                        contexteTele = parametre(parties[1], "ctx") ?: ""
                        infoTele = parametre(parties[1], "info") ?: ""
                        it.getOutputStream().writeJson(JSONObject().put("ok", true))
                    }
                    chemin == "/etat" -> {
                        // The stamp is set before the response is built, so a polling remote
                        // already sees teleReliee true in this very reply.
                        if (parametre(parties[1], "client") == "commande")
                            derniereDemandeCommande = System.currentTimeMillis()
                        else derniereDemandeEtat = System.currentTimeMillis()
                        // ctxTele and infoTele are blanked while the remote is not connected, so
                        // stale values from an earlier session are not sent.
                        it.getOutputStream().writeJson(JSONObject()
                            .put("teleReliee", teleReliee)
                            .put("id", Reglages.idTelephone)
                            .put("nom", Reglages.nomTelephone)
                            .put("commandeReliee", commandeReliee)
                            .put("ctxTele", if (teleReliee) contexteTele else "")
                            .put("infoTele", if (teleReliee) infoTele else "")
                            .put("folio", e.pages.getOrNull(e.pageCourante)?.let { p ->
                                p.confirmedPageNum ?: p.detectedPageNum
                            } ?: JSONObject.NULL)
                            .put("livre", e.livre).put("nbPages", e.pages.size)
                            .put("page", e.pageCourante).put("lecture", e.lecture)
                            .put("version", version).put("gain", e.gain.toDouble())
                            .put("pointNoir", e.pointNoir.toDouble()).put("cadrage", e.cadrage)
                            .put("decor", e.decor).put("decorNumero", e.decorNumero)
                            .put("ecranLecture", e.ecranLecture)
                            .put("lectureMuette", e.lectureMuette)
                            .put("ecran", e.ecran).put("menuTele", e.menuTele)
                            .put("chiffres", e.chiffres)
                            .put("traitement", e.traitement)
                            .put("avancementTraitement", e.avancementTraitement.toDouble())
                            .put("masquees", JSONArray(e.masquees))
                            .put("boutonMiseAuPoint", e.boutonMiseAuPoint)
                            .put("derniereAction", e.derniereAction)
                            .put("reglageContraste", e.reglageContraste)
                            .put("versionAppli", Reglages.versionAppli(this@ServeurEcran.context))
                            .put("loupeInverse", e.loupeInverse)
                            .put("loupeNoir", e.loupeNoir)
                            .put("loupeAudioInverse", e.loupeAudioInverse)
                            .put("reprise", e.reprise)
                            .put("repriseNumero", e.repriseNumero)
                            .put("repriseForcable", e.repriseForcable)
                            .put("livreActif", e.livreActifId)
                            .put("guidage", e.guidage)
                            .put("cadence", try { Reglages.delaiStabilisationMs } catch (_: Exception) { 1500L })
                            .put("retourCapture", e.retourCapture)
                            .put("loupeAudio", e.loupeAudio)
                            .put("loupePageUnique", e.loupePageUnique)
                            .put("cadrePage", e.cadrePage)
                            .put("voix", e.voix)
                            .put("couvertureActive", e.couvertures[e.livreActifId]
                                ?.let(::File)?.takeIf { f -> f.exists() }?.name ?: "")
                            .put("couverture", e.couverture?.let { c ->
                                JSONObject().put("etape", c.etape)
                                    .put("message", c.message)
                                    .put("titreLu", c.titreLu)
                                    .put("titreActuel", c.titreActuel)
                                    .put("livreId", c.livreId)
                            }))
                    }
                    chemin.startsWith("/page/") -> {
                        // "/page/abc" gives null; "/page/-1" parses but getOrNull returns null;
                        // both end in 404.
                        val n = chemin.removePrefix("/page/").toIntOrNull()
                        val p = n?.let { i -> e.pages.getOrNull(i) }
                        if (p == null) {
                            repondre(it.getOutputStream(), 404, "text/plain", "page inconnue".toByteArray())
                        } else {
                            // Cannot throw here, since the same text parsed as an integer above.
                            val i = chemin.removePrefix("/page/").toInt()
                            it.getOutputStream().writeJson(JSONObject()
                                .put("index", i)
                                .put("folio", p.confirmedPageNum ?: p.detectedPageNum ?: JSONObject.NULL)
                                .put("cote", p.side)
                                .put("texte", p.bodyText)
                                .put("texteLu", Cesure.texteLu(
                                    p.bodyText,
                                    e.pages.getOrNull(i - 1)?.bodyText,
                                    e.pages.getOrNull(i + 1)?.bodyText))
                                .put("layout", p.layoutJson ?: "")
                                .put("image", p.pageImagePath?.let { f -> File(f).exists() } == true))
                        }
                    }
                    // Keeps the connection until the spectator leaves or no frame comes for about
                    // 16 s; the use block of servir then closes it.
                    chemin == "/video" -> servirVideo(it)
                    chemin == "/loupe" -> it.getOutputStream().writeJson(JSONObject()
                        .put("numero", e.loupeAudio)
                        .put("texte", e.loupeTexte))
                    chemin == "/loupe/image" -> {
                        val jpeg = e.loupeJpeg
                        // 404 with an empty body when there is no JPEG or loupeAudio is 0.
                        if (jpeg == null || e.loupeAudio == 0)
                            repondre(it.getOutputStream(), 404, "text/plain", "".toByteArray())
                        else repondre(it.getOutputStream(), 200, "image/jpeg", jpeg)
                    }

                    chemin.startsWith("/couverture/") -> {
                        val i = chemin.removePrefix("/couverture/").toIntOrNull()
                        val f = i?.let { id -> e.couvertures[id] }?.let(::File)
                        if (f?.exists() == true)
                            // Reads the whole cover file into memory before sending it.
                            repondre(it.getOutputStream(), 200, "image/jpeg", f.readBytes())
                        else repondre(it.getOutputStream(), 404, "text/plain", "pas de couverture".toByteArray())
                    }
                    // Must come before the /commande/ branch, since both prefixes match:
                    // "/commande/tele-X" posts X to the order queue, and the message is empty on
                    // success or "télé absente" when the remote is not connected.
                    chemin.startsWith("/commande/tele-") -> {
                        val valeur = chemin.removePrefix("/commande/tele-")
                        val ok = envoyerATele(valeur)
                        it.getOutputStream().writeJson(JSONObject().put(
                            "message", if (ok) "" else "télé absente"))
                    }
                    chemin.startsWith("/commande/") -> {
                        // The rest of the path, not URL-decoded, goes to the commande lambda,
                        // whose text becomes the message; the default lambda answers "commande
                        // inconnue".
                        val action = chemin.removePrefix("/commande/")
                        it.getOutputStream().writeJson(JSONObject().put("message", commande(action)))
                    }
                    chemin.startsWith("/image/") -> {
                        val n = chemin.removePrefix("/image/").toIntOrNull()
                        // An index out of range, a page without an image path or a missing file
                        // all give 404 with an empty body.
                        val f = n?.let { i -> e.pages.getOrNull(i) }?.pageImagePath?.let(::File)
                        if (f == null || !f.exists()) {
                            repondre(it.getOutputStream(), 404, "text/plain", "".toByteArray())
                        } else {
                            repondre(it.getOutputStream(), 200, "image/jpeg", f.readBytes())
                        }
                    }
                    else -> repondre(it.getOutputStream(), 404, "text/plain", "inconnu".toByteArray())
                }
            } catch (ex: Exception) {
                // Any failure is only logged; no response is sent, and use still closes the
                // socket.
                Log.w(TAG, "requête en échec : ${ex.message}")
            }
        }
    }

    // --- Flux vidéo ---------

    /** Publie une image (jpeg) aux spectateurs du flux /video. */
    fun publierImage(jpeg: ByteArray) {
        synchronized(verrouVideo) {
            // Frame and number change together under the lock, so a spectator never pairs a new
            // number with an old frame.
            imageVideo = jpeg
            numeroVideo += 1
            // Wakes every servirVideo loop waiting on this lock.
            verrouVideo.notifyAll()
        }
    }

    private fun servirVideo(client: Socket) {
        spectateurs.incrementAndGet()
        try {
            val out = client.getOutputStream()
            val borne = "cadre"
            out.write((
                "HTTP/1.1 200 OK\r\n" +
                "Content-Type: multipart/x-mixed-replace; boundary=$borne\r\n" +
                "Cache-Control: no-cache\r\nConnection: close\r\n\r\n"
            ).toByteArray())
            // Numbers start at 0, so -1 never matches: the first pass takes the current frame at
            // once, which is null if none was published yet.
            var vu = -1
            var attente = 0L
            while (true) {
                var image: ByteArray? = null
                synchronized(verrouVideo) {
                    // Waits at most 1 s and releases the lock meanwhile; a frame counts as new
                    // only if its number changed.
                    if (numeroVideo == vu) verrouVideo.wait(1000)
                    if (numeroVideo != vu) { vu = numeroVideo; image = imageVideo }
                }
                val jpeg = image
                // Each pass without a new frame adds 1000 ms; after 16 empty passes attente
                // reaches 16 000, above 15 000, and the stream ends.
                if (jpeg == null) {
                    // Aucune image nouvelle pendant plus de 15 s : fin du flux.
                    attente += 1000
                    if (attente > 15_000) return
                    continue
                }
                attente = 0L
                // Each frame is one multipart part: boundary line, its own type and length, then
                // the JPEG bytes followed by CRLF.
                out.write((
                    "--$borne\r\nContent-Type: image/jpeg\r\n" +
                    "Content-Length: ${jpeg.size}\r\n\r\n"
                ).toByteArray())
                out.write(jpeg)
                out.write("\r\n".toByteArray())
                out.flush()
            }
        } catch (_: Exception) {
            // Spectateur parti : fin normale.
        } finally {
            // Runs on a normal end and when a write fails because the spectator left, so the count
            // stays exact.
            spectateurs.decrementAndGet()
        }
    }

    private fun parametre(requete: String, cle: String): String? {
        // For "/page/3?jeton=a%20b&x=1" and cle "jeton", the part "jeton=a%20b" decodes to "a b";
        // with no '?' the split gives one empty part and the result is null.
        val partie = requete.substringAfter('?', "").split('&')
            .firstOrNull { it.startsWith("$cle=") } ?: return null
        val v = partie.removePrefix("$cle=")
        // URLDecoder also turns '+' into a space; a malformed escape throws and the raw value is
        // returned.
        return try { URLDecoder.decode(v, "UTF-8") } catch (_: Exception) { v }
    }

    // Status defaults to 200; the token-error reply passes 403.
    private fun OutputStream.writeJson(j: JSONObject, code: Int = 200) {
        repondre(this, code, "application/json; charset=utf-8", j.toString().toByteArray())
    }

    private fun repondre(out: OutputStream, code: Int, type: String, corps: ByteArray) {
        // Only 200, 404 and 403 get their own reason text; every other code, 405 included, is
        // labelled "Method Not Allowed".
        out.write(
            ("HTTP/1.1 $code ${if (code == 200) "OK" else if (code == 404) "Not Found" else if (code == 403) "Forbidden" else "Method Not Allowed"}\r\n" +
                "Content-Type: $type\r\nContent-Length: ${corps.size}\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").toByteArray()
        )
        out.write(corps)
        out.flush()
    }
}
