package org.belvinex.ocr

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Chronomètre des captures d'un lot : étapes en cours, avancement et temps
 * restant estimé.
 */
object Chrono {
    /**
     * `etape` est un compteur cumulé d'étapes ouvertes sur la capture,
     * `total` le nombre de captures du lot.
     */
    data class Etat(val rang: Int, val total: Int, val libelle: String,
                    val etape: Int = 0,
                    val finDeLot: Boolean = false,
                    val avancement: Float = 0f,
                    val depuis: Long = 0L)

    private val _etat = MutableStateFlow<Etat?>(null)
    val etat = _etat.asStateFlow()

    private class EtapeOuverte(val cle: String, val libelle: String, val debut: Long)

    // État de la capture en cours : créé à la prise, vivant jusqu'au bilan.
    private var captureId = 0
    private var rang = 0
    private var total = 0
    private var debutCapture = 0L
    private val ouvertes = HashMap<String, EtapeOuverte>()
    private val fait = HashMap<String, Long>()
    private val mesures = ArrayList<Pair<String, Long>>()
    private var etapesCommunes = 0
    private val etapesCote = HashMap<String, Int>()

    // Vie longue : durées habituelles par étape, lissées sur les captures.
    private val habituel = linkedMapOf(
        "photo" to 200L,
        "lecture" to 2800L,
        "analyse GAUCHE" to 1000L,
        "redressement GAUCHE" to 1200L,
        "mise en page GAUCHE" to 1800L,
        "enregistrement GAUCHE" to 60L,
        "analyse DROITE" to 700L,
        "redressement DROITE" to 550L,
        "mise en page DROITE" to 1650L,
        "enregistrement DROITE" to 50L,
        "rangement" to 250L)

    private var enCapture = false
    private var finDeLot = false

    // Observateur prévenu à chaque étape.
    @Volatile var surEtape: (() -> Unit)? = null

    @Synchronized
    fun debutCapture(captureId: Int, rang: Int, total: Int) {
        enCapture = true
        finDeLot = false
        this.captureId = captureId
        this.rang = rang
        this.total = total
        debutCapture = System.currentTimeMillis()
        ouvertes.clear(); fait.clear(); mesures.clear()
        etapesCommunes = 0; etapesCote.clear()
    }

    // piste : côté concerné ; vide pour une étape commune, qui ferme toutes
    // les étapes ouvertes.
    @Synchronized
    fun etape(cle: String, libelle: String, piste: String = "") {
        if (!enCapture) return
        surEtape?.invoke()
        val maintenant = System.currentTimeMillis()
        // The keys are copied because fermer removes entries during the loop.
        if (piste.isEmpty()) ouvertes.keys.toList().forEach { fermer(it, maintenant) }
        else {
            // A side step closes its own piste and the common one, never the other side.
            fermer(piste, maintenant); fermer("", maintenant)
        }
        ouvertes[piste] = EtapeOuverte(cle, libelle, maintenant)
        if (piste.isEmpty()) {
            // Sides run in parallel, so a common step adds itself plus the longest side's count:
            // GAUCHE at 3 and DROITE at 2 add 4.
            etapesCommunes += 1 + (etapesCote.values.maxOrNull() ?: 0)
            etapesCote.clear()
        } else etapesCote[piste] = (etapesCote[piste] ?: 0) + 1
        publier()
    }

    // Ferme l'étape ouverte d'une seule piste.
    @Synchronized
    fun finPiste(piste: String) {
        if (!enCapture) return
        fermer(piste, System.currentTimeMillis())
        publier()
    }

    // Ferme les étapes ouvertes, journalise les mesures et lisse les durées
    // habituelles.
    @Synchronized
    fun finCapture(tag: String) {
        if (!enCapture) return
        val maintenant = System.currentTimeMillis()
        ouvertes.keys.toList().forEach { fermer(it, maintenant) }
        enCapture = false
        val duree = maintenant - debutCapture
        JournalMesures.ligne(tag, "capture $captureId CHRONO : " +
                mesures.joinToString(" | ") { "${it.first} ${it.second}" } +
                " | total $duree ms")
        // Lissage des habituels : deux tiers de l'ancien, un tiers du mesuré.
        mesures.groupBy { it.first }.forEach { (cle, etapes) ->
            val sec = etapes.sumOf { it.second }
            // Integer division applies: 1200 habitual and 900 measured give 1100.
            habituel[cle] = habituel[cle]?.let { (2 * it + sec) / 3 } ?: sec
        }
    }

    // Fin du lot : barre pleine ; une fin de lot répétée conserve
    // l'horodatage de la première.
    @Synchronized
    fun finDeLot(libelle: String, avancement: Float = 0f) {
        val precedent = _etat.value
        val debut = if (finDeLot && precedent != null) precedent.depuis
            else System.currentTimeMillis()
        enCapture = false; finDeLot = true
        // The bar shows total out of total, at least 1, so an empty lot never reads 0 of 0.
        rang = total.coerceAtLeast(1)
        total = total.coerceAtLeast(1)
        _etat.value = Etat(rang, total, libelle, 0, true, avancement, debut)
    }

    @Synchronized
    fun termine() { enCapture = false; finDeLot = false; _etat.value = null }

    private fun sommeCote(cote: String) =
        habituel.filterKeys { it.endsWith(" $cote") }.values.sum()
    private fun commun() =
        habituel.filterKeys { c -> COTES.none { c.endsWith(" $it") } }.values.sum()
    /**
     * The sides overlap, so only the longer one counts. With the starting values, 3250 ms common
     * plus 4060 ms for GAUCHE gives 7310 ms.
     */
    private fun captureAttendue(): Long = commun() + COTES.maxOf { sommeCote(it) }
    // L'étape en cours compte au plus 95 % de sa durée habituelle (300 ms si
    // inconnue).
    private fun faitEnCours(maintenant: Long, piste: String): Long {
        val e = ouvertes[piste] ?: return 0L
        val h = habituel[e.cle] ?: 300L
        // The cap keeps a late step from pushing progress past its end before it closes: a 1000 ms
        // habitual stops at 950.
        return (maintenant - e.debut).coerceIn(0L, (h * 0.95f).toLong())
    }
    // Temps accompli de la capture : le commun tel quel, les côtés par leur
    // part moyenne achevée rapportée à la plus longue piste.
    private fun faitCapture(maintenant: Long): Float {
        val commun = (fait[""] ?: 0L) + faitEnCours(maintenant, "")
        val attendue = COTES.maxOf { sommeCote(it) }.toFloat()
        val cotes = COTES.map { c ->
            val au = sommeCote(c).toFloat()
            // A side with no habitual durations counts as finished, which avoids dividing by zero.
            if (au <= 0f) 1f
            else (((fait[c] ?: 0L) + faitEnCours(maintenant, c)) / au)
                .coerceIn(0f, 1f)
        }.average().toFloat()
        return commun + cotes * attendue
    }

    // Part du lot accomplie en [0,1], capture courante comprise.
    @Synchronized
    fun fraction(maintenant: Long = System.currentTimeMillis()): Float {
        if (finDeLot) return 1f
        if (total <= 0) return 0f
        val attendue = captureAttendue().toFloat()
        if (attendue <= 0f) return 0f
        // rang counts from 1 here: capture 2 of 4, half done, gives (1 + 0.5) / 4 = 0.375.
        return (rang - 1 + (faitCapture(maintenant) / attendue).coerceIn(0f, 1f)) / total
    }

    // Temps restant estimé du lot : reliquat de la capture en cours plus les
    // captures restantes à la durée attendue.
    @Synchronized
    fun resteMs(maintenant: Long = System.currentTimeMillis()): Long {
        if (finDeLot || total <= 0) return 0L
        val attendue = captureAttendue()
        val reliquat = (attendue - faitCapture(maintenant)).toLong().coerceAtLeast(0L)
        // With the starting values, capture 3 of 5 with 2000 ms done gives 5310 + 2 × 7310 = 19930
        // ms.
        return reliquat + (total - rang) * attendue
    }

    private fun fermer(piste: String, maintenant: Long) {
        val e = ouvertes.remove(piste) ?: return
        mesures.add(e.cle to maintenant - e.debut)
        // L'accompli compte la durée habituelle de l'étape, la mesurée si inconnue.
        fait[piste] = (fait[piste] ?: 0L) + (habituel[e.cle] ?: (maintenant - e.debut))
    }

    private fun publier() {
        val cotes = COTES.mapNotNull { ouvertes[it]?.libelle }
        val commune = ouvertes[""]
        val libelle = (cotes + listOfNotNull(commune?.libelle)).joinToString(" · ")
        val etape = etapesCommunes + (etapesCote.values.maxOrNull() ?: 0)
        // A step with no open label keeps the previous label.
        _etat.value = Etat(rang, total, libelle.ifEmpty { _etat.value?.libelle ?: "" }, etape)
    }

    private val COTES = listOf("GAUCHE", "DROITE")
}
