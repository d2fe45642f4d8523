package org.belvinex.ocr

/**
 * Logique pure des fins de ligne tronquées : repérer une rupture de mot, décider si elle
 * se rejoint avec ou sans tiret, et raboter / rejoindre le texte.
 *
 * Cette couche ne fait que transformer des chaînes (ou des listes de lignes). Le mot
 * entier retenu est confié au correcteur lexical une seule fois par mot.
 */
object Cesure {
    private val FIN = Regex("(\\p{L}+)[-\u2010\u2011\u00AC]\\s*$")

    private val DEBUT = Regex("^\\s*(\\p{L}+\\S*)")

    private val APRES_TRAIT = setOf(
        "ci", "là", "même", "mêmes", "t", "il",
        "ils", "elle", "elles", "on", "je", "tu", "nous", "vous", "le", "la", "les", "lui", "leur",
        "moi", "toi", "y", "en", "ce",
    )

    private val CORPS = Regex("^(\\p{L}+)")

    /** Le mot s'insère sur la coupure, sans tiret, ou avec tiret. */
    fun joindre(a: String, suite: String, brutA: String? = null, brutB: String? = null): String {
        val corps = CORPS.find(suite) ?: return a + suite
        val valeur = corps.value
        val reste = suite.substring(valeur.length)
        if (valeur[0].isUpperCase()) return "$a-$suite"
        if (!Lexique.disponible) return a + suite // pas de lemmes : pas de jugement sur le tiret
        val avecTiret =
            CorrecteurLexique.frequence("$a$valeur") < 0 && // le mot collé est hors lexique
                (Lexique.classe("$a-$valeur".lowercase()) >= 0 || // le composé avec tiret existe
                    valeur.lowercase() in APRES_TRAIT)
        // Rejointure mot coupé : colle les formes brutes (préfixe brut + corps brut) et
        // orthographie le mot entier d'un coup.
        val colleeBrute = if (brutA != null && brutB != null) {
            val prefixeBrut = brutA.trimEnd(*charArrayOf('-', '\u2010', '\u2011', '\u00AC'))
            val corpsBruT = CORPS.find(brutB)?.value
            if (prefixeBrut.isNotEmpty() && corpsBruT != null) prefixeBrut + corpsBruT else null
        } else null
        if (avecTiret) return "$a-$suite"
        for (candidat in listOfNotNull(colleeBrute, a + valeur).distinct()) {
            if (CorrecteurLexique.frequence(candidat) >= 0) return candidat + reste
            val corrige = CorrecteurLexique.corriger(candidat)
            if (corrige != candidat && CorrecteurLexique.frequence(corrige) >= 0) return corrige + reste
        }
        return a + valeur + reste // inconnu : forme collée telle quelle
    }

    /** Texte lu complet, coupures comprises (export). */
    fun recollerTexte(texte: String): String {
        if ('\n' !in texte) return texte
        val lignes = texte.split(*charArrayOf('\n')).toMutableList()
        var i = 0
        while (i < lignes.size - 1) {
            val m = FIN.find(lignes[i])
            val d = DEBUT.find(lignes[i + 1])
            if (m != null && d != null && lignes[i + 1].isNotBlank()) {
                val joint = joindre(m.groupValues[1], d.groupValues[1])
                lignes[i] = lignes[i].substring(0, m.range.first) + joint
                // Supprimer la ligne suivante si tout son contenu a été déplacé sur la ligne courante.
                val resteSuivant = lignes[i + 1].substring(d.range.last + 1).trimStart()
                if (resteSuivant.isEmpty()) lignes.removeAt(i + 1) else lignes[i + 1] = resteSuivant
            }
            i++
        }
        return lignes.joinToString("\n")
    }

    /** Texte lu par ligne, coupures comprises (overlay) : rabote l'arrivée, rejoint le départ. */
    fun texteLu(texte: String, precedent: String?, suivant: String?): String {
        var courant = texte
        if (precedent != null && FIN.containsMatchIn(precedent)) {
            val d = DEBUT.find(courant)
            if (d != null) courant = courant.substring(d.range.last + 1).trimStart()
        }
        if (suivant != null) {
            val m = FIN.find(courant)
            val d = DEBUT.find(suivant)
            if (m != null && d != null) {
                val reste = d.groupValues[1]
                courant = courant.substring(0, m.range.first) + m.groupValues[1] +
                    (if (reste[0].isUpperCase()) "-" else "") + reste
            }
        }
        return courant
    }

    /**
     * Rejoint les coupures de fin de ligne sur les lignes du scan (overlay).
     * Retourne null si aucune coupure n'a été recollée sur la page.
     */
    fun recollerLignes(entree: List<BatchProcessor.LayoutLine>): Pair<List<BatchProcessor.LayoutLine>, List<String>>? {
        val lignes = entree.toMutableList()
        val journal = mutableListOf<String>()
        var i = 0
        while (i < lignes.size - 1) {
            val courante = lignes[i]
            val suivante = lignes[i + 1]
            val m = FIN.find(courante.text)
            val d = DEBUT.find(suivante.text)
            if (m != null && d != null) {
                val entier = joindre(m.groupValues[1], d.groupValues[1],
                    courante.mots.lastOrNull()?.t, suivante.mots.firstOrNull()?.t)
                val reste = suivante.text.substring(d.range.last + 1).trimStart()
                lignes[i] = courante.copy(
                    text = courante.text.substring(0, m.range.first) + entier,
                    mots = if (courante.mots.isNotEmpty() && suivante.mots.isNotEmpty())
                        courante.mots.dropLast(1) + courante.mots.last().copy(t = entier)
                    else courante.mots,
                )
                journal.add("TRONCATURE recollee \"${courante.text.takeLast(15)}\" + \"" +
                    d.groupValues[1] + "\" = \"" + entier + "\"")
                if (reste.isEmpty()) {
                    // La suivante n'apporte que la suite : elle est avalée entièrement.
                    lignes.removeAt(i + 1)
                } else {
                    // Elle garde son reste ; son premier mot, détaché, quitte ses comptes.
                    val motsSuite = suivante.mots.drop(1)
                    lignes[i + 1] = suivante.copy(
                        text = reste,
                        motsAccentues = (suivante.motsAccentues - 1).coerceAtLeast(0),
                        motsItaliques = suivante.motsItaliques.map { it - 1 }.filter { it >= 0 },
                        mots = motsSuite,
                    )
                }
            }
            i++
        }
        return if (journal.isEmpty()) null else lignes to journal
    }
}
