package org.belvinex.ecran

import android.content.Context
import android.util.Log
import java.util.UUID

/**
 * Appairage d'appareils : un appareil n'est reconnu qu'après avoir présenté
 * un jeton obtenu par un appairage. L'ajout d'un appareil n'est possible que
 * pendant une fenêtre ouverte (DUREE_AJOUT), ou pendant DUREE_INITIALE après
 * le premier lancement tant que l'initiale n'a pas été consommée.
 * Vérifier un jeton est purement local.
 */
class Appairage private constructor(context: Context) {

    companion object {
        private const val TAG = "Appairage"

        /** Durée d'ouverture VOLONTAIRE de la fenêtre d'ajout. */
        const val DUREE_AJOUT = 2 * 60 * 1000L

        /** Durée d'ouverture AUTOMATIQUE du premier lancement. */
        const val DUREE_INITIALE = 30 * 60 * 1000L

        @Volatile
        private var instance: Appairage? = null
        fun de(context: Context): Appairage =
            instance ?: synchronized(this) {
                // Checked again under the lock. Only the application context is kept.
                instance ?: Appairage(context.applicationContext).also { instance = it }
            }
    }

    data class Appareil(
        /** Jeton présenté par l'appareil pour être reconnu. */
        val jeton: String,
        /** "commande" | "tele". */
        val type: String,
        val nom: String,
        /** Identifiant d'appareil choisi à l'association (clé de remplacement). */
        val appareil: String,
        val depuis: Long,
        /** Dernière utilisation (epoch ms). */
        @Volatile var vu: Long = 0L
    ) { val libelle: String get() = (if (type == "commande") "Télécommande" else "TV") + if (nom.isNotBlank()) " · $nom" else "" }

    private val prefs = context.applicationContext.getSharedPreferences("appairage", Context.MODE_PRIVATE)
    private val appareils = mutableListOf<Appareil>()

    init {
        try {
            val tableau = org.json.JSONArray(prefs.getString("appareils", "[]"))
            for (i in 0 until tableau.length()) {
                val a = tableau.getJSONObject(i)
                // jeton is required. An entry without it stops the loading, and entries read
                // before it are kept.
                appareils += Appareil(a.getString("jeton"), a.optString("type"), a.optString("nom"), a.optString("appareil"), a.optLong("depuis"), a.optLong("vu"))
            }
        } catch (e: Exception) { Log.w(TAG, "liste illisible : ${e.message}") }
        // Première fenêtre automatique mémorisée dès la création.
        if (!prefs.getBoolean("initialeFaite", false) && prefs.getLong("initialeDebut", 0L) == 0L) {
            prefs.edit().putLong("initialeDebut", System.currentTimeMillis()).apply()
        }
    }

    /** Déclenché quand un nouvel appareil vient de réussir son appairage. */
    @Volatile
    var surRelie: (Appareil) -> Unit = {}

    private fun enregistrer() {
        // The JSON is built under the lock, and the write happens outside it.
        val tableau = org.json.JSONArray()
        synchronized(appareils) {
            for (a in appareils) tableau.put(org.json.JSONObject()
                .put("jeton", a.jeton).put("type", a.type).put("nom", a.nom)
                .put("appareil", a.appareil).put("depuis", a.depuis).put("vu", a.vu))
        }
        prefs.edit().putString("appareils", tableau.toString()).apply()
    }

    fun liste(): List<Appareil> = synchronized(appareils) { appareils.toList() }

    @Volatile
    private var ajoutJusqua = 0L

    /** Moment (epoch ms) jusqu'auquel la fenêtre reste ouverte (0 = fermée).
     *  Ouverte si fenêtre d'ajout volontaire active, ou pendant
     *  DUREE_INITIALE après le premier lancement (et seulement si
     *  l'initiale n'a pas déjà servi). */
    val ouverteJusqua: Long
        get() {
            val maintenant = System.currentTimeMillis()
            // A voluntary window takes precedence over the initial one.
            if (ajoutJusqua > maintenant) return ajoutJusqua
            if (!prefs.getBoolean("initialeFaite", false)) {
                // init sets initialeDebut unless the initial window is already consumed, so the
                // "now" default applies only if the key is missing.
                val fin = prefs.getLong("initialeDebut", maintenant) + DUREE_INITIALE
                if (fin > maintenant) return fin
                // Reading this getter has a side effect: once the initial window has elapsed, it
                // is marked as consumed for good.
                prefs.edit().putBoolean("initialeFaite", true).apply()
            }
            return 0L
        }

    val ouverte: Boolean
        get() = ouverteJusqua > 0L

    /** Fenêtre initiale encore en cours (pas encore consommée). */
    val initialeEnCours: Boolean
        get() = !prefs.getBoolean("initialeFaite", false) && ouverte

    /**
     * Replaces any current deadline rather than extending it. duree is in milliseconds.
     */
    fun ouvrir(duree: Long = DUREE_AJOUT) {
        ajoutJusqua = System.currentTimeMillis() + duree
        Log.i(TAG, "fenêtre ouverte ${duree / 1000} s")
    }

    /**
     * Closing also ends the initial window permanently.
     */
    fun fermer() {
        ajoutJusqua = 0L
        // Fermer consomme aussi la fenêtre initiale.
        prefs.edit().putBoolean("initialeFaite", true).apply()
    }

    /** Jeton connu ? (vérification locale, aucun réseau.) */
    fun reconnaitre(jeton: String?): Appareil? {
        if (jeton.isNullOrEmpty()) return null
        val a = synchronized(appareils) { appareils.firstOrNull { it.jeton == jeton } } ?: return null
        // Trace la dernière utilisation (≤ une écriture / minute par appareil).
        val maintenant = System.currentTimeMillis()
        val precedent = a.vu
        a.vu = maintenant
        // vu always changes in memory but is saved only when the previous use is over a minute
        // old. For example, uses at 0 s and 45 s give a single write. A device added by cable
        // starts with vu 0, so its first recognition always writes.
        if (maintenant - precedent > 60_000L) enregistrer()
        return a
    }

    /**
     * Association validée (fenêtre ouverte). Un appareil portant le même
     * identifiant est remplacé. Retourne le nouvel appareil, ou null si la
     * fenêtre est fermée.
     */
    fun appairer(type: String, nom: String, appareil: String): Appareil? {
        if (!ouverte) return null
        val t = if (type == "commande") "commande" else "tele"
        // 32 hex characters from one UUID plus 16 from another, giving 48 characters in all.
        val jeton = (UUID.randomUUID().toString().replace("-", "") +
                UUID.randomUUID().toString().replace("-", "").take(16))
        val nouveau = Appareil(jeton, t, nom.take(40), appareil.take(40), System.currentTimeMillis(), System.currentTimeMillis())
        synchronized(appareils) {
            // An empty identifier replaces nothing, so devices without one accumulate.
            if (appareil.isNotEmpty()) appareils.removeAll { it.appareil == appareil }
            appareils += nouveau
        }
        enregistrer()
        Log.i(TAG, "relié : ${nouveau.libelle} (${nouveau.appareil})")
        // L'initiale est consommée dès qu'une TV et une télécommande sont reliées.
        if (!prefs.getBoolean("initialeFaite", false) &&
            liste().any { it.type == "tele" } && liste().any { it.type == "commande" }
        ) {
            prefs.edit().putBoolean("initialeFaite", true).apply()
        }
        // Listener exceptions are swallowed so the pairing still returns the new device.
        try { surRelie(nouveau) } catch (_: Exception) {}
        return nouveau
    }

    /** Ajout par câble : enregistre un appareil SANS fenêtre ouverte ni code.
     *  Retourne le nouvel appareil, ou null si le jeton est trop court. */
    fun ajouterParCable(type: String, nom: String, appareil: String, jeton: String): Appareil? {
        // No open window is needed here. Only the token length is checked.
        if (jeton.length < 16) return null
        val t = if (type == "commande") "commande" else "tele"
        val nouveau = Appareil(jeton, t, nom.take(40), appareil.take(40), System.currentTimeMillis(), 0L)
        synchronized(appareils) {
            if (appareil.isNotEmpty()) appareils.removeAll { it.appareil == appareil }
            appareils += nouveau
        }
        enregistrer()
        Log.i(TAG, "relié par câble : ${nouveau.libelle} (${nouveau.appareil})")
        try { surRelie(nouveau) } catch (_: Exception) {}
        return nouveau
    }

    /** Oublie TOUS les appareils (réinitialisation totale). */
    fun toutRetirer() { synchronized(appareils) { appareils.clear() }; enregistrer() }

    fun retirer(jeton: String) {
        synchronized(appareils) { appareils.removeAll { it.jeton == jeton } }
        enregistrer()
    }
}
