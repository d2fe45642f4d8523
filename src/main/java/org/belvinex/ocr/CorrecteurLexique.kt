package org.belvinex.ocr

import java.text.Normalizer
import java.util.Locale

/**
 * Correcteur OCR par lexique : un mot inconnu est remplacé par le candidat le plus fréquent
 * parmi ses variantes (squelettes, accents, apostrophes, confusions de caractères).
 */
object CorrecteurLexique {

    private const val LL = ""

    /** Classe de fréquence du mot au lexique, ou -1 s'il est inconnu. */
    fun frequence(mot: String): Int {
        val s = mot.lowercase()
        Lexique.classe(s).let { if (it >= 0) return it }
        ELID.find(s)?.let { Lexique.classe(s.substring(it.range.last + 1)).let { c -> if (c >= 0) return c } }
        if ('-' in s) {
            val parts = s.split('-').filter { it.isNotEmpty() }
            if (parts.isEmpty()) return -1
            // Mot composé : la classe la plus faible des parties, -1 si l'une est inconnue.
            var min = 9
            for (p in parts) {
                val c = if (p in PRON) 5 else Lexique.classe(p)
                if (c < 0) return -1
                min = minOf(min, c)
            }
            return min
        }
        return -1
    }

    // Préfixe retiré avant la recherche au lexique.
    private val ELID = Regex("^(?:qu|jusqu|lorsqu|puisqu|quoiqu|[cdjlmnst])'")

    private val PRON: Set<String> = setOf(
        "je", "tu", "il", "elle", "on", "nous", "vous", "ils", "elles", "le", "la", "les", "lui", "leur", "moi", "toi", "y", "en", "ce", "ci",
        "là", "t", "même",
    )

    // Chaque caractère de la première chaîne a pour substituts ceux de la seconde.
    private val EXOT: Map<Char, String> = buildMap {
        listOf(
            "0" to "o", "1" to "l", "5" to "s", "|" to "l",
            "€" to "e", "¢" to "c", "©" to "c",
            "áãåāă" to "aàâ", "íìīĭ" to "iîï", "óòõōø" to "oô",
            "úūů" to "uùû", "ėēęě" to "eéèê", "ñń" to "n",
            "śš" to "s", "ćč" to "cç", "ł" to "l",
            "ğ" to "g", "ő" to "oö", "ű" to "uü",
            "ß" to "b",
        ).forEach { (s, v) -> s.forEach { c -> put(c, v) } }
    }

    private val VAR: Map<Char, String> = mapOf(
        'e' to "éèêë", 'a' to "àâ", 'i' to "îï", 'o' to "ô",
        'u' to "ùûü", 'c' to "ç",
    )

    // Confusions de caractères : motif -> remplacement.
    private val CONFUSIONS: List<Pair<String, String>> = listOf(
        "rn" to "m", "m" to "rn", "nn" to "m", "cl" to "d", "rr" to "n", "d" to "cl",
        "li" to "h", "h" to "li", "ri" to "n", "n" to "ri", "fl" to "ff", "in" to "m",
        "c" to "e", "e" to "c", "o" to "e", "e" to "o", "a" to "o", "o" to "a",
        "u" to "n", "n" to "u", "l" to "i", "i" to "l", "t" to "f", "f" to "t",
        "é" to "e", "è" to "é", "ê" to "é", "à" to "a", "ç" to "c", "ô" to "o",
        "b" to "h", "h" to "b", "v" to "y", "y" to "v", "g" to "q", "q" to "g",
        "j" to "i", "ii" to "u", "ss" to "s",
    )

    // Formes fautives fréquentes et leur correction directe.
    private val COURTS: Map<String, String> = mapOf(
        "ct" to "et", "cst" to "est", "nons" to "nous",
        "tont" to "tout", "dens" to "dans", "ceur" to "cœur",
        "ceurs" to "cœurs", "coeur" to "cœur",
        "coeurs" to "cœurs", "coœur" to "cœur",
        "coœurs" to "cœurs", "ceufs" to "œufs",
        "ceuf" to "œuf", "oeuf" to "œuf", "oeufs" to "œufs",
        "ceil" to "œil", "oeil" to "œil", "ceillet" to "œillet",
        "noeud" to "nœud", "boeuf" to "bœuf", "bceuf" to "bœuf",
        "moeurs" to "mœurs", "lcs" to "les", "ii" to "il",
        "soye" to "sois", "quc" to "que", "qne" to "que",
        "lc" to "le", "quil" to "qu'il", "cest" to "c'est",
        "jai" to "j'ai", "mémes" to "mêmes",
        "méme" to "même", "manceuvre" to "manœuvre",
        "manceuvres" to "manœuvres", "soeur" to "sœur",
        "soeurs" to "sœurs", "oeuvre" to "œuvre",
        "ceuvre" to "œuvre", "ceuvres" to "œuvres",
        "oeuvres" to "œuvres", "voeu" to "vœu", "voeux" to "vœux",
        "choeur" to "chœur", "peutêtre" to "peut-être",
        "aujourdhui" to "aujourd'hui", "eslce" to "est-ce", "vouss" to "vous",
        "nouss" to "nous",
    )

    // --- Régex ---------------------------------------------------------------------------------------

    private val R_S = Regex("[\\$§]")

    private val R_O = Regex("[°º]")

    private val R_L = Regex("¦")

    private val R_8FIN = Regex("(?<=\\p{L}{2})8$")

    private val R_C = Regex("[®™]")

    // Groupe 1 et groupe 2 : recomposés avec une apostrophe entre eux (cf. groupes).
    private val R_APOS = Regex("^(qu|jusqu|lorsqu|puisqu|[cdjlmnst])(\\p{L}+)$")

    private val R_SANS_T = Regex("^(\\p{L}*[ae])-?(il|elle|on|ils|elles)$")

    private val COLLES: List<String> = listOf(
        "de", "la", "le", "les", "des", "une", "un", "et", "en", "du",
    )

    private val R_CHIFFRE = Regex("\\d")

    private val R_2LETTRES = Regex("\\p{L}{2}")

    private val R_EXCL = Regex("^\\s*($|[\\p{Lu}«—–])")

    private val COMMUNS: Set<String> = setOf(
        "le", "la", "les", "un", "une", "des", "de", "du", "et", "en", "il", "elle", "on", "ne", "se", "sa", "son", "ses", "ce", "ces",
        "mon", "ma", "mes", "ton", "ta", "tes", "au", "aux", "par", "pour", "sur",
    )

    private val AVANT_ROMAIN: Set<String> = setOf(
        "chapitre", "tome", "livre", "acte", "scène", "partie", "volume", "article",
        "annexe",
    )

    private val ARTICLES: Set<String> = setOf(
        "le", "la", "les", "un", "une", "des", "du", "au",
    )

    // Mot coupé : recollé seulement si la forme soudée est attestée (cf. corriger).
    private val R_COUPE = Regex("\\b(\\p{L}{2,}) (\\p{L}{2,})\\b")

    // Tiret détaché : recollé si le composé est connu (cf. corriger).
    private val R_TIRET_DETACHE = Regex("\\b(\\p{L}+)(?: -|- | - )(\\p{L}+)\\b")

    val R_ELISION_ESPACE = Regex("\\b([cdjlmnstCDJLMNST]|[Qq]u)(?: '|' | ' )(?=\\p{L})")

    private val R_A_ETRANGER = Regex("(?<=\\b(?:[Ss]ignor|[Ss]eñor|[Dd]ell))à\\b")

    private val R_DELIA = Regex("\\bdelia\\b")

    private val R_I_APOS = Regex("\\bI'(?=\\p{Ll})")

    private val R_IL = Regex("\\b(?:1l|Ii|1I)\\b")

    private val R_IL_MIN = Regex("(?<=\\p{L} )il\\b(?= )")

    private val R_EXCL_SEUL = Regex("(\\p{L}+) [Il1|]$", RegexOption.MULTILINE)

    private val ETRANGERS: Set<String> = setOf(
        "della", "delle", "degli", "dello", "del", "dal", "signor", "signora", "signori", "miss",
        "mister", "mistress", "lady", "milord", "milady", "señor", "señora", "señorita",
        "donna", "herr", "frau", "fräulein",
    )

    private val PAS_APRES_IL: Set<String> = setOf(
        "je", "tu", "il", "ils", "elle", "elles", "on", "et", "ou", "mais", "donc", "car", "or", "ni", "du", "des", "au", "aux", "un", "une",
        "pour", "par", "sur", "sous", "dans", "avec", "sans", "chez", "vers", "entre", "comme", "quand", "oui", "non", "ah", "oh", "eh", "quoi", "mon", "ton",
        "son", "ma", "ta",
    )

    private val INTERJECTIONS: Set<String> = setOf(
        "ah", "oh", "eh", "hé", "ha", "ho", "hein", "bah", "bon", "fi", "hélas", "zut", "ouf", "aïe",
    )

    private val R_EXCL_UN = Regex("(\\p{L}{2,}) 1(?=\\s|$)")

    // Mots souvent suivis d'un numéro : pas de `!` ajouté après eux.
    private val AVANT_NOMBRE: Set<String> = setOf(
        "no", "nº", "n°", "numéro", "page", "pages", "chapitre", "paragraphe", "ligne", "rang",
        "classe", "niveau", "étage", "louis", "henri", "charles", "pie", "jean", "napoléon",
        "guillaume",
    )

    private val R_EXCL_POINTS = Regex("(\\p{L}+) [Il1|](?=\\.\\.\\.|…)")

    private val R_8E = Regex("\\b8(e)\\b")

    private val R_8APOS = Regex("\\b8'(?=\\p{L})")

    private val R_MOT = Regex("[\\p{L}\\d][\\p{L}\\d'-]*")

    // --- Candidats -----------------------------------------------------------------------------------

    // Squelettes bruts communs à toutes les passes.
    private fun normaliser(w: String): List<String> {
        var s = w
        for (r in listOf(R_8FIN, R_S, R_O, R_L, R_C)) s = r.replace(s, "")
        val idx = (0 until s.length).filter { s[it] in EXOT }.take(3)
        if (idx.isEmpty()) return listOf(s)
        var vec = listOf(s)
        for (i in idx) {
            vec = vec.flatMap { v -> EXOT.getValue(s[i]).map { v.substring(0, i) + it + v.substring(i + 1) } }
        }
        return vec
    }

    // Candidats obtenus en remplaçant une seule lettre par l'une de ses variantes (VAR).
    private fun accents(w: String): List<String> {
        val r = mutableListOf<String>()
        for (i in w.indices) {
            for (v in VAR[w[i]] ?: continue) r += w.substring(0, i) + v + w.substring(i + 1)
        }
        return r
    }

    /**
     * Groupes de candidats, du plus sûr au plus hasardeux : squelettes, variantes accentuées,
     * formes à apostrophe, puis (si `longOk`) substitutions de CONFUSIONS et leurs variantes
     * accentuées.
     */
    private fun groupes(lw: String, longOk: Boolean): Sequence<List<String>> = sequence {
        val squelettes = normaliser(lw)
        yield(squelettes)
        yield(squelettes.flatMap { accents(it) })
        val elides = squelettes.mapNotNull { v ->
            R_APOS.find(v)?.let { m ->
                val mot = m.groupValues[2]
                if (mot.length >= 3 && frequence(mot) >= 4) "${m.groupValues[1]}'$mot" else null
            }
        }
        yield(elides)
        if (!longOk) return@sequence
        val subst = squelettes.flatMap { v ->
            CONFUSIONS.flatMap { (a, b) ->
                generateSequence(v.indexOf(a).takeIf { it >= 0 }) { v.indexOf(a, it + 1).takeIf { n -> n >= 0 } }
                    .map { i -> v.substring(0, i) + b + v.substring(i + a.length) }
            }
        }
        yield(subst)
        yield(subst.flatMap { accents(it) })
    }

    private fun meilleur(cands: List<String>, mini: Int = 0): String? {
        var best: String? = null
        var bf = -1
        for (c in cands) {
            val s = frequence(c)
            if (s > bf) {
                bf = s
                best = c
            }
        }
        return if (bf >= mini) best else null
    }

    // Reporte la casse du mot d'origine sur la correction.
    private fun casse(orig: String, c: String): String {
        val letters = orig.filter { it.isLetter() }
        return if (letters.length > 1 && letters.all { it.isUpperCase() }) {
            c.uppercase()
        } else {
            val oParts = orig.split('-')
            val cParts = c.split('-')
            if (oParts.size == cParts.size) {
                oParts.zip(cParts).joinToString("-") { (o, part) ->
                    if (o.isNotEmpty() && o[0].isUpperCase() && part.isNotEmpty()) {
                        "${part[0].uppercase()}${part.drop(1)}"
                    } else {
                        part
                    }
                }
            } else if (orig[0].isUpperCase() && c.isNotEmpty()) {
                "${c[0].uppercase()}${c.drop(1)}"
            } else {
                c
            }
        }
    }

    /**
     * Correction d'un mot inconnu du lexique, ou null si aucune n'est retenue. `suite` : les
     * quelques caractères qui suivent le mot, utilisés pour repérer une exclamation mal lue.
     */
    fun corrigerMot(w: String, suite: String): String? {
        if (w.length < 2 || frequence(w) >= 0) return null
        if (w.all { it.isDigit() }) return null
        val lw = w.lowercase()
        if (lw in ETRANGERS) return null
        ELID.find(lw)?.let { m ->
            val rest = lw.length - m.range.last - 1
            if (rest > 1) return corrigerMot(w.substring(m.range.last + 1), suite)?.let { w.substring(0, m.range.last + 1) + it }
        }
        COURTS[lw]?.let { return casse(w, it) }

        val groupeElision = w.length == 3 && w[0].isLowerCase() && w.last() in "lI1|" && R_EXCL.containsMatchIn(suite)
        if (groupeElision) {
            val elision = lw.dropLast(1)
            if (elision in INTERJECTIONS) return "${casse(w.dropLast(1), elision)}!"
        }

        if (w.count(Char::isDigit) > 0 &&
            (w.count(Char::isDigit) > w.count(Char::isLetter) || !R_2LETTRES.containsMatchIn(w))
        ) {
            // Chiffre-milieu : jamais de correction de lettres, juste ôter les chiffres parasites.
            if (w.none { it.isLetter() }) return null
            val nu = normaliser(lw).first()
            if (nu.any { it.isDigit() }) return null
            if (frequence(nu) >= 3) return casse(w, nu)
            return null
        }
        val nomPropre = w[0].isUpperCase() && !R_CHIFFRE.containsMatchIn(w) && lw.none { it in EXOT }
        val avecat = w[0].isUpperCase() && w.drop(1).any { it.isLowerCase() }
        val longOk = w.length >= 4 && !nomPropre

        // Recomposition à partir des deux groupes de R_SANS_T.
        R_SANS_T.find(lw)?.let { m ->
            frequence(m.groupValues[1]).takeIf { it >= 1 }
                ?.let { return casse(w, m.groupValues[1] + "-t-" + m.groupValues[2]) }
        }

        if (!nomPropre && lw.length >= 5) {
            // Mots collés : préfixe de COLLES suivi d'un mot plus fréquent que le meilleur candidat.
            val brut = groupes(lw, false).take(2).flatten().toList()
            val base = meilleur(brut)?.let { frequence(it) } ?: -1
            for (pre in COLLES) {
                if (lw.startsWith(pre)) {
                    val reste = lw.substring(pre.length)
                    if (reste.length >= 3 && frequence(reste) >= 3 && frequence(reste) > base) {
                        return casse(w, "$pre ${reste}")
                    }
                }
            }
        }

        // Dernier caractère possiblement mis pour un `!` : on essaie aussi le mot sans lui.
        val contexteExclamation = w.last() in "lI1|" && w.length > 3 && R_EXCL.containsMatchIn(suite)

        groupes(lw, longOk).forEachIndexed { idxprof, grp ->
            meilleur(grp, mini = if (idxprof >= 3) 1 else 0)?.let { return casse(w, it) }
            if (contexteExclamation && idxprof <= 2) {
                val brute = lw.dropLast(1)
                COURTS[brute]?.let { return "${casse(w, it)}!" }

                groupes(brute, false).take(idxprof + 1).forEach { base ->
                    meilleur(base)?.let { return "${casse(w, it)}!" }
                }
            }
        }
        // Mot terminé par `1` : le `1` peut être un `!` mal lu.
        if (w.length >= 3 && w.last() == '1') {
            val nu = w.dropLast(1)
            if (nu.all { it.isLetter() }) {
                val brut = lw.dropLast(1)
                if (frequence(brut + "l") >= 3) {
                    return "${casse(w.dropLast(1), brut)}${if (nu.all { it.isUpperCase() }) "L" else "l"}"
                }

                val cible = if (brut.length >= 3) {
                    COURTS[brut] ?: if (frequence(brut) >= 0) brut else groupes(brut, false).take(2).firstNotNullOfOrNull { meilleur(it) }
                } else {
                    null
                }
                if (cible != null) return "${casse(w.dropLast(1), cible)}!"
            }
        }
        if (avecat) {
            val nu = normaliser(lw).first()
            val cand = nu.takeIf { it.none { c -> c.isDigit() } && it != lw }
            return cand?.let { casse(w, it) }
        }
        return null
    }

    /**
     * Vrai si le texte a l'air d'un titre lisible : moins de deux mots inconnus et non
     * corrigeables, ou pas plus de la moitié des mots.
     */
    fun titrePlausible(texte: String): Boolean {
        if (!Lexique.disponible) return true
        val mots = Regex("\\p{L}+(?:['-]\\p{L}+)*").findAll(texte).map { it.value }.toList()
        if (mots.isEmpty()) return true
        val inconnus = mots.count { frequence(it) < 0 && corrigerMot(it, "") == null }
        return inconnus < 2 || (inconnus * 2 <= mots.size)
    }

    /**
     * Applique les corrections sur un bloc de texte. Renvoie le texte d'origine s'il est vide
     * ou si le lexique n'est pas disponible.
     */
    fun corriger(texte: String): String {
        if (texte.isBlank() || !Lexique.disponible) return texte
        val t0 = Normalizer.normalize(texte, Normalizer.Form.NFC)
            .replace('’', '\'') // apostrophe typographique -> droite

        // Mots coupés : fusion seulement si la forme soudée est attestée et mieux servie.
        val t1 = R_COUPE.replace(t0) { m ->
            val (a, b) = m.destructured
            val fa = frequence(a)
            val fb = frequence(b)
            val fab = frequence("$a$b")
            if (fab >= 0 && (fa < 0 || fb < 0) && (fab >= 1 || (fa < 0 && fb < 0)) &&
                ((fb < 0 && b.length >= (if (a in COMMUNS) 4 else 3)) || fa < 0)
            ) "$a$b" else m.value
        }

        // Tirets détachés : recollés si le composé est connu du lexique.
        val t2 = R_TIRET_DETACHE.replace(t1) { m ->
            val (a, b) = m.destructured
            val compose = "$a-$b".lowercase()
            val composeCmp = ELID.find(compose)?.let { compose.substring(it.range.last + 1) } ?: compose
            if (Lexique.classe(compose) >= 0 || Lexique.classe(composeCmp) >= 0 ||
                (a.endsWith("t") && b in setOf("il", "elle", "on", "ils", "elles"))
            ) "$a-$b" else m.value
        }
        var txt = t2

        txt = R_A_ETRANGER.replace(txt, "a")
        txt = R_DELIA.replace(txt, "della")
        txt = R_ELISION_ESPACE.replace(txt, "$1'")
        txt = R_I_APOS.replace(txt, "l'")
        txt = R_IL.replace(txt, "Il")

        // Le remplacement dépend du mot qui suit la correspondance.
        txt = R_IL_MIN.replace(txt) { m ->
            val apres = txt.substring(m.range.last + 1)
            val mot = Regex("^\\s*(\\p{L}+)").find(apres)?.groupValues?.get(1)?.lowercase()
            if (mot != null && (mot in PAS_APRES_IL ||
                    (frequence(mot) >= 0 && mot.endsWith("ment") && mot.length >= 6))
            ) "!" else m.value
        }

        txt = R_EXCL_SEUL.replace(txt) { m -> if (m.groupValues[1].lowercase() in AVANT_ROMAIN) m.value else "${m.groupValues[1]}!" }
        txt = R_EXCL_UN.replace(txt) { m ->
            val marqueur = m.groupValues[1].lowercase()
            if (marqueur in AVANT_ROMAIN || marqueur in AVANT_NOMBRE) m.value else "${m.groupValues[1]}!"
        }
        txt = R_EXCL_POINTS.replace(txt) { m -> if (m.groupValues[1].lowercase() in AVANT_ROMAIN) m.value else "${m.groupValues[1]}!" }

        // Laissé tel quel quand un article précède la correspondance.
        val motAvant = Regex("(\\p{L}+)\\s*$")
        val avant8e = txt
        txt = R_8E.replace(avant8e) { m ->
            val prec = avant8e.substring(maxOf(0, m.range.start - 20), m.range.start)
            val pseudo = motAvant.find(prec)?.groupValues?.get(1)?.lowercase()
            (if (pseudo in ARTICLES) m.value else "s" + m.groupValues[1])
        }
        txt = R_8APOS.replace(txt, "s'")

        txt = R_MOT.replace(txt) { m ->
            val brut = m.value
            val nu = brut.trim('-')
            if (nu.isEmpty()) return@replace brut
            if (brut.endsWith('-') && txt.substring(m.range.last + 1).let { it.isEmpty() || it[0] == '\n' }) return@replace brut
            if (m.range.first >= 2 && txt[m.range.first - 1] == '\n' && txt[m.range.first - 2] in "-\u2010\u00AC")
                return@replace brut // mot en tête de ligne après certains caractères : laissé tel quel
            val suite = txt.substring(m.range.last + 1, minOf(txt.length, m.range.last + 4))
            val corr = corrigerMot(nu, suite)
            if (corr == null || corr == nu) brut else brut.replace(nu, corr)
        }

        return txt
    }
}
