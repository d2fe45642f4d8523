package org.belvinex.ocr

import org.belvinex.db.PageEntity

/**
 * Rangement des pages d'un livre par leur numéro : validation des numéros lus, numéros
 * manquants interpolés, doublons (même numéro lu sur plusieurs captures) et choix de la
 * meilleure lecture.
 */
object PageSorter {

    /** Numéro effectif d'une page : le confirmé, à défaut le détecté. */
    private fun numero(p: PageEntity): Int? = p.confirmedPageNum ?: p.detectedPageNum

    /** Voisins numérotés consultés de chaque côté pour juger un numéro. */
    private const val VOISINS = 2

    /**
     * Range les pages dans l'ordre des prises ([ordreCaptures] : id de capture -> rang,
     * la gauche avant la droite) et confirme chaque numéro lu qui s'accorde avec la page
     * sœur de sa capture (droite = gauche + 1) ou avec au moins autant de voisins numérotés
     * qu'il en contredit. Un numéro écarté devient null dans confirmedPageNum.
     */
    fun validatePageNumbers(pages: List<PageEntity>, ordreCaptures: Map<Int, Long>): List<PageEntity> {
        val triees = pages.sortedWith(compareBy({ ordreCaptures[it.captureId] ?: Long.MAX_VALUE }, { it.captureId }, { it.side == "DROITE" }))
        val numerotees = triees.indices.filter { numero(triees[it]) != null }
        return triees.mapIndexed { k, p ->
            val n = numero(p) ?: return@mapIndexed p.copy(confirmedPageNum = null)
            val soeur = triees.firstOrNull { it.captureId == p.captureId && it.id != p.id && it.side != p.side }
                ?.let { numero(it) }
            val accordSoeur = soeur != null && (if (p.side == "GAUCHE") soeur == n + 1 else soeur == n - 1)
            val rang = numerotees.indexOf(k)
            val voisins = (numerotees.subList(maxOf(0, rang - VOISINS), rang) +
                numerotees.subList(rang + 1, minOf(numerotees.size, rang + 1 + VOISINS)))
            // Two numbers agree when they grow with the order of the shots, by no more than two
            // pages per step plus a margin of four (a few pages skipped or taken again).
            val accords = voisins.count { j ->
                val dn = numero(triees[j])!! - n
                val dk = j - k
                dn != 0 && (dn > 0) == (dk > 0) && kotlin.math.abs(dn) <= 2 * kotlin.math.abs(dk) + 4
            }
            if (accordSoeur || accords * 2 >= voisins.size) p.copy(confirmedPageNum = n) else p.copy(confirmedPageNum = null)
        }
    }

    /**
     * Donne un numéro aux pages qui n'en ont pas, d'après la page numérotée la plus proche
     * dans l'ordre de la liste : la précédente (+ l'écart de rang), à défaut la suivante.
     */
    fun interpolatePageNumbers(pages: List<PageEntity>): List<PageEntity> {
        val numerotees = pages.indices.filter { pages[it].confirmedPageNum != null }
        if (numerotees.isEmpty()) return pages
        return pages.mapIndexed { k, p ->
            if (p.confirmedPageNum != null) return@mapIndexed p
            val avant = numerotees.lastOrNull { it < k }
            val apres = numerotees.firstOrNull { it > k }
            val propose = when {
                avant != null -> pages[avant].confirmedPageNum!! + (k - avant)
                apres != null -> pages[apres].confirmedPageNum!! - (apres - k)
                else -> null
            }
            p.copy(confirmedPageNum = propose)
        }
    }

    /** Groupes de pages portant le même numéro (au moins deux pages par groupe), par numéro. */
    fun findDuplicates(pages: List<PageEntity>): Map<Int, List<PageEntity>> =
        pages.filter { numero(it) != null }.groupBy { numero(it)!! }.filterValues { it.size > 1 }

    /**
     * La lecture gardée d'un groupe de doublons : la page de la capture prioritaire, sinon
     * la plus récente ; elle cède devant une autre dont elle est une lecture moins bonne.
     */
    fun pickBestDuplicate(groupe: List<PageEntity>, longueurMediane: Int, capturePrioritaire: Int?): PageEntity {
        val ordre = groupe.sortedWith(compareBy({ it.captureId != capturePrioritaire }, { -it.captureId }, { -it.bodyText.length }))
        var gardee = ordre.first()
        for (autre in ordre.drop(1)) {
            if (moinsBonne(gardee, autre, longueurMediane)) gardee = autre
        }
        return gardee
    }

    /**
     * Vrai si [nouvelle] est une lecture moins complète que [ancienne] : l'ancienne est une
     * vraie page (au moins la moitié de la longueur médiane du livre, 50 caractères sans
     * médiane) et la nouvelle en a lu moins des quatre cinquièmes.
     */
    fun moinsBonne(nouvelle: PageEntity, ancienne: PageEntity, longueurMediane: Int): Boolean {
        val seuil = if (longueurMediane > 0) longueurMediane / 2 else 50
        return ancienne.bodyText.length >= seuil && nouvelle.bodyText.length * 5 < ancienne.bodyText.length * 4
    }
}
