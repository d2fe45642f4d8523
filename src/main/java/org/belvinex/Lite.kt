package org.belvinex

import android.content.Context
import org.belvinex.db.AppDatabase

/**
 * Interrupteur « version Lite » : limite le nombre de livres et de vues.
 */
object Lite {

    /** Faut-il brider la version de cet appareil ?  -  l'interrupteur. */
    val actif = true

    const val MAX_VUES = 50
    const val MAX_LIVRES = 2

    /**
     * Nombre de vues : pages enregistrées + captures en attente.
     * Recalculé par [recompter].
     */
    @Volatile
    var vues = 0

    /** Vrai tant qu'une vue peut encore être prise. */
    fun capturePossible(): Boolean = !actif || vues < MAX_VUES

    /** Vrai tant qu'un nouveau livre s'ouvre encore. */
    fun livrePossible(nbLivres: Int): Boolean = !actif || nbLivres < MAX_LIVRES

    /** Combien de vues il reste. */
    fun restant(): Int = (MAX_VUES - vues).coerceAtLeast(0)

    /** Le texte montré au lieu de la page ou du nouveau livre. */
    val MESSAGE_VUES =
        "Version Lite : $MAX_VUES vues au plus, soit une centaine de pages. " +
        "Supprimez un livre ou des clichés pour en photographier d'autres."

    val MESSAGE_LIVRES =
        "Version Lite : $MAX_LIVRES livres au plus. " +
        "Supprimez un livre pour en commencer un autre."

    /**
     * Ce qui ne collera plus si l'on importe cette bibliothèque ici.
     *
     * null = tout passe, ou Lite n'est pas actif.
     */
    fun refusBibliotheque(livres: Int, vues: Int): String? {
        if (!actif) return null
        return when {
            // Books are checked first, so only one message comes back. Exactly the maximum still
            // passes; only a larger count is refused.
            livres > MAX_LIVRES ->
                "Cette bibliothèque a $livres livres : la version Lite en garde $MAX_LIVRES au plus."
            vues > MAX_VUES ->
                "Cette bibliothèque a $vues vues : la version Lite en garde $MAX_VUES au plus."
            else -> null
        }
    }

    /** Recale le compteur sur la base. */
    suspend fun recompter(context: Context) {
        // With Lite off, the counter is left as it is.
        if (!actif) return
        val dao = AppDatabase.getDatabase(context)
        // Pending captures count too: 48 pages plus 2 pending gives 50, and capturePossible() then
        // returns false.
        vues = dao.pageDao().nombreVues() + dao.captureDao().nombreEnAttente()
    }
}
