/*
 * Lets a new phone find an old one on the local network and download its zip archive over HTTP.
 * Recherche collects candidate "host:port" strings from mDNS discovery, plus the default IPv4
 * gateway as a fallback. sources() probes each candidate's /transfert/info and keeps only those
 * that report an open transfer. recevoir then streams /transfert/zip into a file, and signalerFin
 * calls /transfert/fini. demarrer must run before sources() so the shared address set can fill
 * from NSD callbacks, and arreter stops discovery and releases the multicast lock.
 */
package org.belvinex

import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

import org.belvinex.ecran.ServeurEcran
import org.json.JSONObject

/**
 * Transfert direct d'un téléphone vers un autre par le réseau local :
 * l'ancien appareil s'annonce (mDNS) et sert son archive zip par HTTP ; le
 * nouveau la récupère dans un fichier. L'envoi exige un code à 4 chiffres.
 */
object Transfert {

    private const val TAG = "Transfert"
    /**
     * 15 × 60 000 ms = 900 000 ms, i.e. fifteen minutes.
     */
    const val DUREE_OFFRE = 15 * 60_000L

    /**
     * nextInt(10000) gives 0..9999, zero-padded to four digits, so 42 becomes "0042".
     */
    fun nouveauCode(): String = "%04d".format(SecureRandom().nextInt(10000))

    /** Un ancien téléphone BelviNex repéré sur le réseau. */
    class Source(val adresse: String, val id: String, val nom: String,
                 val livres: Int, val pages: Int, val taille: Long, val versionBase: Int)

    /**
     * Returns a Source only on HTTP 200 with "ouvert" true. A blank name falls back to "BelviNex",
     * and absent numeric fields read as 0. Any exception (timeout, refused connection, bad JSON)
     * yields null, so sources() silently drops unreachable candidates.
     */
    private fun interroger(adresse: String): Source? {
        return try {
            val connexion = URL("http://$adresse/transfert/info").openConnection() as HttpURLConnection
            connexion.connectTimeout = 1500
            connexion.readTimeout = 2500
            try {
                if (connexion.responseCode == 200) {
                    val objet = JSONObject(connexion.inputStream.bufferedReader().readText())
                    if (objet.optBoolean("ouvert")) {
                        Source(adresse, objet.optString("id"),
                            objet.optString("nom").ifBlank { "BelviNex" },
                            objet.optInt("livres"), objet.optInt("pages"),
                            objet.optLong("taille"), objet.optInt("versionBase"))
                    } else null
                } else null
            } finally {
                // Runs on every path, including the null results, so each probe releases its
                // connection.
                connexion.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The three outcomes of recevoir: the archive was received, the code was rejected, or the
     * transfer failed with a message meant for the user.
     */
    sealed class Resultat {
        object Recu : Resultat()
        /** [fenetreFermee] : l'ancien téléphone a refermé l'envoi. */
        class CodeFaux(val fenetreFermee: Boolean) : Resultat()
        class Echec(val message: String) : Resultat()
    }

    /**
     * Reçoit le zip de [source] dans [fichier], supprimé en cas d'échec.
     */
    fun recevoir(source: Source, code: String, fichier: File,
                 progression: (octets: Long, total: Long) -> Unit): Resultat {
        fichier.parentFile?.mkdirs()
        // Clears any earlier file at this path, so a 403 or 404 answer leaves no old archive
        // behind.
        fichier.delete()
        try {
            val connexion = URL("http://${source.adresse}/transfert/zip?code=$code")
                    .openConnection() as HttpURLConnection
            connexion.connectTimeout = 4000
            connexion.readTimeout = 30000
            try {
                // This `code` is the HTTP status and shadows the transfer code parameter.
                when (val code = connexion.responseCode) {
                    200 -> {
                        // contentLengthLong is -1 when the server sends no length, which disables
                        // the completeness check below.
                        val total = connexion.contentLengthLong
                        var lus = 0L
                        var dernier = 0L
                        connexion.inputStream.use { entree ->
                            FileOutputStream(fichier).use { sortie ->
                                val tampon = ByteArray(65536)
                                while (true) {
                                    val n = entree.read(tampon)
                                    if (n < 0) break
                                    sortie.write(tampon, 0, n)
                                    lus += n
                                    // Progress is throttled to one report per more than 256 KiB.
                                    // With full 64 KiB reads, 262 144 is not above the threshold,
                                    // so the first report comes at 327 680 and the next at 655
                                    // 360, i.e. every fifth buffer.
                                    if (lus - dernier > 256 * 1024) {
                                        dernier = lus
                                        progression(lus, total)
                                    }
                                }
                            }
                        }
                        // Reports the final count even when the last stretch stayed under the
                        // threshold.
                        progression(lus, total)
                        // A known length that does not match the bytes read means a truncated
                        // stream, so the partial file is removed.
                        if (total > 0 && lus != total) {
                            fichier.delete()
                            return Resultat.Echec("Réception incomplète : recommencez.")
                        }
                        return Resultat.Recu
                    }
                    403 -> {
                        val objet = try {
                            JSONObject(connexion.errorStream?.bufferedReader()?.readText() ?: "")
                        } catch (e: Exception) {
                            JSONObject()
                        }
                        // The JSON error body tells whether the window closed. If the body is
                        // absent or unparsable, "ouvert" defaults to true, so fenetreFermee is
                        // false.
                        return Resultat.CodeFaux(!objet.optBoolean("ouvert", true))
                    }
                    404 -> return Resultat.Echec(
                        "L'envoi est fermé sur l'ancien téléphone : relancez ENVOYER À UN NOUVEAU TÉLÉPHONE.")
                    else -> return Resultat.Echec("L'ancien téléphone a refusé l'envoi ($code).")
                }
            } finally {
                connexion.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "réception : ${e.message}")
            fichier.delete()
            return Resultat.Echec("Liaison perdue avec l'ancien téléphone : rapprochez les téléphones du Wi-Fi et recommencez.")
        }
    }

    /**
     * Signale la fin du transfert (avec le nom reçu) à l'ancien téléphone.
     */
    fun signalerFin(source: Source, code: String, nom: String) {
        try {
            // The name is URL-encoded as UTF-8; the code is inserted as is.
            val param = URLEncoder.encode(nom, "UTF-8")
            val connexion = URL("http://${source.adresse}/transfert/fini?code=$code&nom=$param")
                    .openConnection() as HttpURLConnection
            connexion.connectTimeout = 3000
            connexion.readTimeout = 4000
            try {
                // Reading responseCode forces the request to be sent. The status is ignored, and
                // failures are only logged.
                connexion.responseCode
            } finally {
                connexion.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "fin non signalée : ${e.message}")
        }
    }

    /** Recherche mDNS + passerelle. */
    class Recherche(private val context: Context) {
        /**
         * Kept so arreter can stop the same discovery listener and release the lock.
         */
        private var nsd: NsdManager? = null
        private var ecouteur: NsdManager.DiscoveryListener? = null
        private var verrou: WifiManager.MulticastLock? = null

        /**
         * Volatile because NSD callback threads and retry threads read it while demarrer and
         * arreter write it.
         */
        @Volatile private var active = false
        /**
         * Concurrent set: resolution callbacks add to it from other threads while sources() takes
         * snapshots. Equal "host:port" entries collapse.
         */
        val adresses: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

        fun demarrer() {
            active = true
            try {
                // Non-reference-counted, so the single release() in arreter frees the lock.
                verrou = (context.applicationContext.getSystemService(Context.WIFI_SERVICE)
                        as WifiManager).createMulticastLock("BelviNexTransfert").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            } catch (e: Exception) {
                Log.w(TAG, "verrou multicast : ${e.message}")
            }
            try {
                val gestionnaire = context.getSystemService(Context.NSD_SERVICE) as NsdManager
                nsd = gestionnaire
                ecouteur = object : NsdManager.DiscoveryListener {
                    override fun onServiceFound(info: NsdServiceInfo) {
                        // Only services whose name starts with "BelviNex" are resolved.
                        if (info.serviceName.startsWith("BelviNex")) {
                            resoudre(gestionnaire, info, 0)
                        }
                    }
                    override fun onServiceLost(info: NsdServiceInfo) {}
                    override fun onDiscoveryStarted(serviceType: String) {}
                    override fun onDiscoveryStopped(serviceType: String) {}
                    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                        Log.w(TAG, "recherche refusée : $errorCode")
                    }
                    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                }
                gestionnaire.discoverServices("_belvinex._tcp.", NsdManager.PROTOCOL_DNS_SD, ecouteur)
            } catch (e: Exception) {
                Log.w(TAG, "recherche impossible : ${e.message}")
            }
        }

        private fun resoudre(gestionnaire: NsdManager, info: NsdServiceInfo, essai: Int) {
            // NSD ne sert qu'une résolution à la fois : on réessaie tant que
            // la recherche est active.
            try {
                gestionnaire.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(service: NsdServiceInfo, errorCode: Int) {
                        // Only FAILURE_ALREADY_ACTIVE is retried; other errors drop the service.
                        // Delays grow as 400 + 300 × essai ms (400, 700 … 2500), with up to eight
                        // retries, on a new thread so the callback thread never sleeps.
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && essai < 8 && active) {
                            Thread {
                                try { Thread.sleep(400L + essai * 300L) } catch (e: Exception) {}
                                resoudre(gestionnaire, info, essai + 1)
                            }.start()
                        }
                    }
                    override fun onServiceResolved(resolu: NsdServiceInfo) {
                        val hote = resolu.host ?: return
                        // An IPv6 literal is bracketed and its zone separator escaped for use in a
                        // URL, e.g. fe80::1%wlan0 becomes [fe80::1%25wlan0].
                        val adresse = if (hote is Inet6Address)
                            "[${hote.hostAddress!!.replace("%", "%25")}]"
                        else hote.hostAddress ?: return
                        adresses.add("$adresse:${resolu.port}")
                    }
                })
            } catch (e: Exception) {
                Log.w(TAG, "résolution impossible : ${e.message}")
            }
        }

        /** Passerelle du réseau actif (repli si mDNS est filtré). */
        private fun passerelle(): String? = try {
            val gestionnaireCx = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            val reseau = gestionnaireCx.activeNetwork
            val proprietes = gestionnaireCx.getLinkProperties(reseau)
            proprietes?.routes?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
                ?.gateway?.hostAddress?.let { "$it:${ServeurEcran.PORT}" }
        } catch (e: Exception) {
            null
        }

        fun sources(): List<Source> {
            // Snapshots the discovered addresses, adds the gateway, and drops nulls and
            // duplicates. Each candidate is then probed in turn with blocking HTTP calls, so this
            // must run off the main thread.
            val candidats = (adresses.toList() + passerelle()).filterNotNull().distinct()
            // Deduplicating by id keeps only the first Source when one phone answers on several
            // addresses, e.g. both mDNS and the gateway.
            return candidats.mapNotNull { interroger(it) }.distinctBy { it.id }
        }

        fun arreter() {
            // Cleared first so pending resolution retries stop rescheduling. Exceptions from
            // stopping or releasing are ignored, and the nulled fields make a second call do
            // nothing.
            active = false
            try {
                ecouteur?.let { nsd?.stopServiceDiscovery(it) }
            } catch (e: Exception) {}
            ecouteur = null
            try {
                verrou?.release()
            } catch (e: Exception) {}
            verrou = null
        }
    }
}
