package org.belvinex.ocr

import android.graphics.Rect
import com.google.mlkit.vision.text.Text

/**
 * Analyse geometrique d'une page : corps de texte, hors texte, folios.
 *
 *  1. le corps (le texte) = la zone commune aux lignes assez longues ;
 *  2. les blocs hors corps (haut, bas, marges) sont hors texte ;
 *  3. un hors texte compte comme folio s'il contient un numero 1..9999, arabe ou romain.
 *
 * La frontiere entre un titre et une note est la casse par rapport au corps : un titre
 * tient la casse du corps, une note l'a plus petite.
 */
object GeometriePage {

    private const val TAG = "GeometriePage"

    /** Ecart d'angle, en degres, au-dela duquel un bloc est juge hors du livre. */
    private const val ECART_ANGLE_HORS_LIVRE = 12f

    /** Part de la largeur du corps qui sert de marge aux bords. */
    private const val MARGE_BORD_FRACTION = 0.1f

    private val FRACTIONS_CORPS = floatArrayOf(0.3f, 0.4f, 0.5f, 0.6f)

    /**
     * Ecarte les blocs qui ne sont pas dans le livre : ceux dont l'angle s'eloigne de plus de
     * [ECART_ANGLE_HORS_LIVRE] degres de l'angle dominant de la page.
     */
    internal fun blocsDuLivre(blocs: List<Text.TextBlock>, etiquette: String): List<Text.TextBlock> {
        // With no line of at least 8 characters there is no dominant angle, and every block is
        // kept.
        val dominant = angleDominant(blocs.flatMap { it.lines }) ?: return blocs
        // A block takes its own dominant angle, then its first line's angle. A block with no lines
        // falls back to the page angle, so its gap is 0 and it is kept.
        return blocs.filter { b ->
            val angle = angleDominant(b.lines)
                ?: normaliserAngle(b.lines.firstOrNull()?.angle ?: dominant)
            var ecart = kotlin.math.abs(normaliserAngle(angle - dominant))
            if (ecart > 180f) ecart = 360f - ecart
            if (ecart > ECART_ANGLE_HORS_LIVRE) {
                JournalMesures.ligne(
                    TAG,
                    "$etiquette HORS LIVRE (incline de ${"%.0f".format(ecart)} deg " +
                        "/ livre ${"%.1f".format(dominant)} deg) : \"${b.text.replace('\n', ' ').take(40)}\" " +
                        "${b.lines.size} ligne(s) en ${b.boundingBox?.left},${b.boundingBox?.top}",
                )
                false
            } else true
        }.also { kept ->
            if (kept.size < blocs.size) {
                JournalMesures.ligne(
                    TAG,
                    "$etiquette HORS LIVRE : ${blocs.size - kept.size} bloc(s) ecarte(s) sur ${blocs.size}",
                )
            }
        }
    }

    /** L'angle que la majorite du texte porte : mediane des angles des lignes d'au moins
     *  8 caracteres, ponderee par leur longueur. */
    private fun angleDominant(lignes: List<Text.Line>): Float? {
        // Weighted median example: 1 deg (10 chars), 2 deg (20 chars) and 30 deg (8 chars) give a
        // total of 38. The running sum reaches 30, and 30 * 2 >= 38, so the result is 2 deg. One
        // long skewed line cannot pull the result.
        val votes = lignes
            .filter { it.text.length >= 8 }
            .map { normaliserAngle(it.angle) to it.text.length }
            .sortedBy { it.first }
        if (votes.isEmpty()) return null
        val total = votes.sumOf { it.second }
        var cumul = 0
        for ((a, n) in votes) {
            cumul += n
            // Doubling the running sum avoids a division. On an exact tie this returns the lower
            // of the two middle angles.
            if (cumul * 2 >= total) return a
        }
        return votes.last().first
    }

    /**
     * Le trait de pliure entre les deux pages, en x.
     *
     * On cherche, dans la moitie centrale de l'image, le couloir vide le plus large et le
     * mieux equilibre (encre a gauche contre encre a droite). Sans couloir net, une seule
     * page ecrite place le trait dans la marge qui lui fait face ; sinon on replie sur le
     * milieu geometrique.
     */
    internal fun trouverGouttiere(largeur: Int, segments: List<Text.Line>): Int {
        val milieu = largeur / 2
        val occupe = BooleanArray(largeur)
        for (s in segments) {
            val box = s.boundingBox ?: continue
            for (x in box.left until box.right) {
                if (x in 0 until largeur) occupe[x] = true
            }
        }
        // Sommes cumulees : l'encre de part et d'autre d'un couloir s'en lit en O(1).
        val sommes = IntArray(largeur + 1)
        for (x in 0 until largeur) sommes[x + 1] = sommes[x] + if (occupe[x]) 1 else 0
        val total = sommes[largeur]

        // La premiere et la derniere colonnes ecrites : si le texte tient dans une largeur
        // de ligne, une seule page est ecrite.
        var premiereEcrite = -1
        for (x in 0 until largeur) if (occupe[x]) { premiereEcrite = x; break }
        var derniereEcrite = -1
        for (x in largeur - 1 downTo 0) if (occupe[x]) { derniereEcrite = x; break }
        // The corridor must start inside the central half of the image. For a width of 2000, that
        // is x in 500..1500.
        val ecriture = largeur / 4
        val region = (milieu - ecriture).coerceAtLeast(0)..(milieu + ecriture).coerceAtMost(largeur - 1)
        var debutMeilleur = -1
        var largeurMeilleur = 0
        var meilleurEquilibre = 0f
        var meilleurScore = 0f
        var x = region.first
        while (x <= region.last) {
            if (occupe[x]) {
                x++
                continue
            }
            var fin = x
            // The run is followed to its real ends, even outside the search region, so its width
            // and the ink on each side are measured whole.
            while (fin + 1 < largeur && !occupe[fin + 1]) fin++
            // Le couloir se prolonge hors de la region de recherche, des deux cotes.
            var debut = x
            while (debut - 1 >= 0 && !occupe[debut - 1]) debut--
            val apres = fin + 1
            val gauche = sommes[debut]          // encre strictement avant le couloir
            val droite = total - sommes[apres]  // encre strictement apres
            // Balance is in [0, 1]. It is 0 when one side has no ink. For example, 300 ink columns
            // to the left and 450 to the right give 0.67.
            val equilibre = if (gauche == 0 || droite == 0) 0f
                            else minOf(gauche, droite).toFloat() / maxOf(gauche, droite)
            val largeurCouloir = fin - debut + 1
            val score = largeurCouloir * equilibre
            // The score is width times balance, so a narrow, balanced corridor can beat a wide,
            // one-sided one. Runs of 40 px or less never count.
            if (largeurCouloir > 40 && score > meilleurScore) {
                debutMeilleur = debut
                largeurMeilleur = largeurCouloir
                meilleurEquilibre = equilibre
                meilleurScore = score
            }
            // Jumping past the run scores each empty run once.
            x = apres
        }
        // If one side has more than about three times the ink of the other, the corridor is
        // dropped. This also clears the result when no corridor scored at all, since the balance
        // is then 0.
        if (meilleurEquilibre < 0.33f) {
            largeurMeilleur = 0
            debutMeilleur = -1
        }
        if (debutMeilleur != -1 && largeurMeilleur > 40) {
            val centre = debutMeilleur + largeurMeilleur / 2
            JournalMesures.ligne(TAG, "gouttiere : x=$centre (couloir vide de $largeurMeilleur px, equilibre ${"%.2f".format(meilleurEquilibre)})")
            return centre
        }
        val lignePlusLongue = segments.maxOfOrNull { it.boundingBox?.width() ?: 0 } ?: 0
        // Une seule page ecrite : le trait va dans la marge du cote de la page qui manque.
        if (premiereEcrite >= 0 && lignePlusLongue > 0 && (derniereEcrite - premiereEcrite) <= lignePlusLongue * 1.5f) {
            val centre = (premiereEcrite + derniereEcrite) / 2
            val marge = (largeur * 0.05f).toInt()
            // Text centred right of the middle is a right page, so the line goes 5% of the width
            // to the left of its first column. For a width of 2000, that is 100 px before it. A
            // left page mirrors this.
            val traitSeul = if (centre >= milieu) (premiereEcrite - marge).coerceAtLeast(0)
                            else (derniereEcrite + marge).coerceAtMost(largeur)
            JournalMesures.ligne(TAG, "gouttiere : UNE SEULE PAGE ecrite (texte x ${premiereEcrite}..${derniereEcrite}, " +
                "ligne la plus longue $lignePlusLongue px) -> page ${if (centre >= milieu) "DROITE" else "GAUCHE"} seule, x=$traitSeul")
            return traitSeul
        }
        JournalMesures.ligne(TAG, "gouttiere : x=$milieu (couloir vide de $largeurMeilleur px) - REPLI sur le milieu geometrique")
        return milieu
    }

    /**
     * Le releve d'une page : les bornes du corps, mesurees sur les lignes d'au moins
     * [fraction] fois [largeurMaxLigne], et les hors texte classes en folios, titres,
     * notes et frontaliers.
     */
    internal fun horsTexte(
        blocs: List<Text.TextBlock>,
        toutesLignes: List<Text.Line>,
        largeurMaxLigne: Int,
        fraction: Float,
        etiquette: String = "",
    ): Releve {
        // Every line passed in must have a bounding box; a missing one throws here.
        var lignes = toutesLignes.filter { it.boundingBox!!.width() >= largeurMaxLigne * fraction }
        // Le titre courant long ne compte pas dans les mesures du corps.
        titreCourantLong(lignes, blocs, etiquette)?.let { long ->
            lignes = lignes.filterNot { memeLigne(it, long) }
        }
        // With no line long enough there is no body: all bounds and the case are 0, and nothing is
        // classed.
        if (lignes.isEmpty()) return Releve(0, 0, 0, 0, 0, 0, emptyList(), emptyList(), emptyList(), emptyList())
        val yHaut = lignes.minOf { it.boundingBox!!.top }
        val yBas = lignes.maxOf { it.boundingBox!!.bottom }
        val xGauche = lignes.minOf { it.boundingBox!!.left }
        val xDroit = lignes.maxOf { it.boundingBox!!.right }
        val casse = casse(lignes.flatMap { it.elements })

        // Les lignes de chaque bloc qui ont une boite.
        val lignesParBloc = blocs.map { bloc -> bloc to bloc.lines.filter { it.boundingBox != null } }

        val folios = mutableListOf<HorsTexte>()
        val titres = mutableListOf<HorsTexte>()
        val notes = mutableListOf<HorsTexte>()
        val frontaliers = mutableListOf<HorsTexte>()
        for ((bloc, ls) in lignesParBloc) {
            val box = bloc.boundingBox ?: continue

            // La tete et la queue d'un bloc peuvent etre un folio ecrit a part du bloc.
            val sousBloc = ls.sortedBy { it.boundingBox!!.centerY() }
            // The detached head and tail are recorded in addition to the classification of the
            // whole block below.
            val (tete, queue) = detacherExtremites(sousBloc, largeurMaxLigne, fraction, xGauche, xDroit, etiquette)
            for ((nom, ligne) in listOf("tete" to tete, "queue" to queue)) {
                if (ligne == null) continue
                val boiteLigne = ligne.boundingBox ?: continue
                val numero = folioNumerique(
                    ligne.text.replace('\n', ' ').filter { !it.isWhitespace() }.trim { !it.isLetterOrDigit() }
                )
                val hausse = casse(ligne.elements)
                if (numero.first != null) {
                    folios += HorsTexte(ligne.text.replace('\n', ' ').trim(), numero.first!!, numero.second, hausse, casseCorps = casse, "detachee ($nom de bloc)", boiteLigne)
                } else {
                    frontaliers += HorsTexte(ligne.text.replace('\n', ' ').trim(), 0, "ligne detachee ($nom de bloc), ni arabe ni romaine", hausse, casseCorps = casse, "detachee ($nom de bloc)", boiteLigne)
                }
            }

            // La zone hors du corps ou se trouve le bloc, s'il y en a une.
            val zone = when {
                box.bottom <= yHaut -> "le haut"
                box.top >= yBas -> "le bas"
                box.right <= xGauche -> "la marge gauche"
                box.left >= xDroit -> "la marge droite"
                else -> null
            }
            if (zone != null) {
                val t = bloc.text.replace('\n', ' ').filter { !it.isWhitespace() }
                val numero = folioNumerique(t.trim { !it.isLetterOrDigit() })
                val hausse = casse(bloc.lines.flatMap { it.elements })
                if (numero.first != null) {
                    // A number always wins. Otherwise a block at the top is a title even when its
                    // case is smaller. Elsewhere, a smaller case makes a note, and anything else
                    // is a title.
                    folios += HorsTexte(bloc.text.replace('\n', ' ').trim(), numero.first!!, numero.second, hausse, casseCorps = casse, zone, box)
                } else if (zone == "le haut") {
                    // Un intitule en haut de page sans numero est un titre.
                    titres += HorsTexte(bloc.text.replace('\n', ' ').trim(), 0, "ni arabe ni romain (haut de page)", hausse, casseCorps = casse, zone, box)
                } else if (casse > 0 && hausse < casse) {
                    // Plus petit que le corps : une note.
                    notes += HorsTexte(bloc.text.replace('\n', ' ').trim(), 0, "casse inferieure au corps", hausse, casseCorps = casse, zone, box)
                } else {
                    titres += HorsTexte(bloc.text.replace('\n', ' ').trim(), 0, "ni arabe ni romain", hausse, casseCorps = casse, zone, box)
                }
            } else {
                // Un bloc d'une seule ligne qui mord la limite haute ou basse du corps de
                // moins d'une casse est un frontalier.
                val mord = minOf(box.bottom - yHaut, yBas - box.top)
                // Blocks inside the body that bite deeper, or have several lines, are not classed
                // here.
                if (casse <= 0 || mord !in 1..casse || bloc.lines.size != 1) continue
                val t = bloc.text.replace('\n', ' ').filter { !it.isWhitespace() }
                val numero = folioNumerique(t.trim { !it.isLetterOrDigit() })
                val hausse = casse(bloc.lines.flatMap { it.elements })
                if (numero.first != null) {
                    folios += HorsTexte(bloc.text.replace('\n', ' ').trim(), numero.first!!, "${numero.second} (frontalier, mord $mord px)", hausse, casseCorps = casse, "aucune (frontalier)", box)
                } else {
                    frontaliers += HorsTexte(bloc.text.replace('\n', ' ').trim(), 0, "mord le corps de $mord px", hausse, casseCorps = casse, "aucune (frontalier)", box)
                }
            }
        }
        return Releve(yHaut, yBas, xGauche, xDroit, casse, lignes.size, folios, titres, notes, frontaliers)
    }

    /** Un bloc remarquable a l'interieur du corps : titre interne, centre ou justifie a droite. */
    class BlocInterne(
        val texte: String,
        val type: String,
        val casse: Int,
        val casseCorps: Int,
        val cause: String,
        val boite: Rect,
    ) {
        fun rendu(): String = "\"${texte.take(60)}\" casse $casse/$casseCorps - $type " +
            "($cause) - ${boite.width()}x${boite.height()} en ${boite.left},${boite.top}"
    }

    /**
     * Les blocs remarquables qui chevauchent le corps : un titre interne (casse superieure
     * au corps), ou un bloc de lignes courtes centre ou justifie a droite.
     */
    internal fun internesRemarquables(
        blocsCote: List<Text.TextBlock>,
        releve: Releve,
        largeurMaxLigne: Int,
        fraction: Float,
    ): List<BlocInterne> {
        // This needs a measured body: a positive width and a known case.
        if (releve.xDroit <= releve.xGauche || releve.casseCorps <= 0) return emptyList()
        val casseCorps = releve.casseCorps
        val resultat = mutableListOf<BlocInterne>()
        for (bloc in blocsCote) {
            val box = bloc.boundingBox ?: continue
            val ls = bloc.lines.filter { it.boundingBox != null }
            if (ls.isEmpty()) continue
            // Le chevauchement avec la zone du corps, pas le centre du bloc.
            if (box.bottom <= releve.yHaut || box.top >= releve.yBas) continue
            if (box.right <= releve.xGauche || box.left >= releve.xDroit) continue
            val casse = casse(bloc.lines.flatMap { it.elements })
            if (casse <= 0) continue
            val texte = bloc.text.replace('\n', ' ').trim()

            // A larger case makes an inner title whatever the line widths.
            if (casse > releve.casseCorps) {
                resultat += BlocInterne(texte, "TITRE INTERNE", casse, releve.casseCorps, "casse superieure au corps", box)
                continue
            }

            // Une ligne aussi longue que celles du corps : le bloc fait partie du corps.
            if (ls.any { it.boundingBox!!.width() >= largeurMaxLigne * fraction }) continue

            // Margins are measured to the body bounds and go negative when a line sticks out.
            val marges = ls.map { (it.boundingBox!!.left - releve.xGauche) to (releve.xDroit - it.boundingBox!!.right) }
            // Centred means both margins exceed one body case and differ by at most one case. For
            // example, with a case of 30, margins of 200 and 220 are centred. This test comes
            // before the right-justified one, and a block that meets neither is not returned.
            val centre = marges.all { (mg, md) ->
                mg > casseCorps && md > casseCorps && kotlin.math.abs(mg - md) <= casseCorps
            }
            val droite = marges.all { (mg, md) -> md <= casseCorps && mg > casseCorps }
            if (centre) resultat += BlocInterne(texte, "CENTRE", casse, releve.casseCorps, "marges gauche/droite egales (tolerance $casseCorps px)", box)
            else if (droite) resultat += BlocInterne(texte, "JUSTIFIE A DROITE", casse, releve.casseCorps, "marge droite ~0 (tolerance $casseCorps px)", box)
        }
        return resultat
    }

    /**
     * Lines are matched by box and text, not by reference.
     */
    private fun memeLigne(a: Text.Line, b: Text.Line): Boolean =
        a.boundingBox == b.boundingBox && a.text == b.text

    /**
     * Le titre courant long : la premiere ligne du corps, seule dans son bloc, separee
     * de la suite par un ecart de plusieurs interlignes.
     */
    private fun titreCourantLong(
        lignes: List<Text.Line>,
        blocs: List<Text.TextBlock>,
        etiquette: String,
    ): Text.Line? {
        // Four lines are needed so that at least two gaps, not counting the head's own, measure
        // the line spacing.
        if (lignes.size < 4) return null
        fun rejet(line: Text.Line, raison: String): Text.Line? {
            JournalMesures.ligne(TAG, "$etiquette TITRE COURANT LONG ecarte \"${line.text.take(40)}\" : $raison")
            return null
        }

        val triees = lignes.sortedBy { it.boundingBox!!.top }
        val ligne = triees[0]
        // Le titre courant long est seul dans son bloc : une autre ligne portant lettre ou
        // chiffre l'exclut.
        val bloc = blocs.firstOrNull { b -> b.lines.any { memeLigne(it, ligne) } } ?: return rejet(ligne, "bloc introuvable")
        // Lines with no letter or digit, such as rules or dots, do not stop the head from being
        // alone.
        val suites = bloc.lines.filter { !memeLigne(it, ligne) }.filter { l -> l.text.any { it.isLetterOrDigit() } }
        if (suites.isNotEmpty()) {
            return rejet(ligne, "bloc de ${suites.size + 1} lignes (suite \"${suites[0].text.take(25)}\")")
        }

        // L'interligne du corps, par mediane des premiers ecarts apres la ligne de tete.
        val ecarts = (1 until minOf(triees.size - 1, 12))
            .map { triees[it + 1].boundingBox!!.top - triees[it].boundingBox!!.top }
            .filter { it > 0 }
            .sorted()
        if (ecarts.isEmpty()) return rejet(ligne, "interligne inconnu")
        val interligne = ecarts[ecarts.size / 2]
        val ecartTitre = triees[1].boundingBox!!.top - ligne.boundingBox!!.top

        // La casse de la ligne comparee a celle de la suite fixe l'ecart exige.
        val casseSuite = casse(triees.drop(1).flatMap { it.elements })
        val casseLigne = casse(ligne.elements)
        // Larger means more than 10% above the case of the following lines. With no known case
        // there, the line is never larger.
        val tire = casseSuite > 0 && casseLigne > casseSuite * 1.1f
        if (tire && ecartTitre.toFloat() / interligne < 2.6f) {
            return rejet(ligne, "plus grand que le corps ($casseLigne/$casseSuite px)")
        }
        // The required gap depends on the case: 1.6 line spacings when the line is below 92% of
        // the case, 2.4 at the same case, and 2.6 when larger. For example, with spacing 50 and a
        // gap of 130 (2.6), the line passes at the same case but fails when larger, since it needs
        // more than 2.6.
        val seuil = when {
            casseSuite > 0 && casseLigne < casseSuite * 0.92f -> 1.6f
            !tire -> 2.4f
            else -> 2.6f
        }
        val ecartTexte = ecartTitre.toFloat() / interligne
        if (ecartTexte <= seuil) return rejet(ligne, "ecart ${"%.1f".format(ecartTexte)} interligne(s) <= $seuil (casse ${casseLigne}/${casseSuite} px)")

        JournalMesures.ligne(TAG, "$etiquette TITRE COURANT LONG \"${ligne.text.take(40)}\" : ecart ${"%.1f".format(ecartTexte)} interlignes, casse ${casseLigne}/${casseSuite} px")
        return ligne
    }

    /** La casse : mediane des hauteurs des symboles. */
    private fun casse(elements: List<Text.Element>): Int {
        // This is the upper median of symbol heights. For example, [20, 22, 30, 31] gives 30. It
        // is 0 when no symbol has a box.
        val hauteurs = elements.flatMap { it.symbols }.mapNotNull { it.boundingBox }.map { it.height() }.sorted()
        return if (hauteurs.isEmpty()) 0 else hauteurs[hauteurs.size / 2]
    }

    /** Un nombre arabe fait de chiffres seuls, de 1 a 9999. */
    private fun parseArabe(s: String): Int? {
        // Leading zeros are accepted, so "007" gives 7. Zero and values above 9999 give null.
        if (s.isEmpty() || !s.all(Char::isDigit)) return null
        return s.toIntOrNull()?.takeIf { it in 1..9999 }
    }

    /** Lettres que la reconnaissance confond avec un chiffre. */
    private val CONFUSIONS_NUMERIQUES = mapOf(
        'I' to '1', 'l' to '1', 'i' to '1', '|' to '1',
        'O' to '0', 'o' to '0',
        'S' to '5', 's' to '5',
        'B' to '8',
        'Z' to '2', 'z' to '2',
        'G' to '6',
    )

    private fun corrigerConfusionsNumeriques(s: String): String =
        s.map { CONFUSIONS_NUMERIQUES[it] ?: it }.joinToString("")

    /** Le folio d'un noyau : arabe d'abord, puis romain, sinon arabe apres correction
     *  des lettres confondues (noyaux de 1 a 4 caracteres). */
    private fun folioNumerique(noyau: String): Pair<Int?, String> {
        parseArabe(noyau)?.let { return it to "arabe" }
        // Correction is limited to 1 to 4 characters, so ordinary words are not read as numbers.
        // For example, "lO" gives 10 and "S" gives 5; a Roman numeral such as "II" is not corrected.
        val romain = valeurRomaine(noyau)
        if (noyau.length in 1..4 && romain == null) {
            parseArabe(corrigerConfusionsNumeriques(noyau))?.let { return it to "arabe corrige ($noyau)" }
        }
        romain?.let { return it to "romain $noyau" }
        return null to ""
    }

    /** Valeur d'un numero romain strictement bien forme, ou null. */
    private val ROMAIN = Regex("^M{0,3}(CM|CD|D?C{0,3})(XC|XL|L?X{0,3})(IX|IV|V?I{0,3})$")
    private val VALEURS_ROMAINES = mapOf('I' to 1, 'V' to 5, 'X' to 10, 'L' to 50, 'C' to 100, 'D' to 500, 'M' to 1000)

    private fun valeurRomaine(s: String): Int? {
        // The longest well-formed numeral, MMMDCCCLXXXVIII, has 15 characters.
        if (s.isEmpty() || s.length > 15) return null
        // Lowercase numerals such as "xiv" are accepted.
        val texte = s.uppercase()
        if (!texte.all { it in VALEURS_ROMAINES }) return null
        if (!ROMAIN.matches(texte)) return null
        // A digit smaller than the next one is subtracted. For example, XIV = 10 - 1 + 5 = 14.
        return texte.foldIndexed(0) { i, somme, c ->
            val v = VALEURS_ROMAINES.getValue(c)
            val suivant = texte.getOrNull(i + 1)?.let(VALEURS_ROMAINES::getValue) ?: 0
            somme + if (v < suivant) -v else v
        }.takeIf { it > 0 }
    }

    /** Ramene un angle de ML Kit a [-180, 180]. */
    private fun normaliserAngle(a: Float): Float {
        // % keeps the sign of the input. For example, 350 gives -10 and -190 gives 170.
        var r = a % 360f
        if (r > 180f) r -= 360f
        if (r < -180f) r += 360f
        return r
    }

    /** La tete et la queue d'un bloc, quand elles sont ecrites a part et portent un folio. */
    private fun detacherExtremites(lignesTriees: List<Text.Line>, largeurMaxLigne: Int, fraction: Float, xGauche: Int, xDroit: Int, etiquette: String = ""): Pair<Text.Line?, Text.Line?> {
        // Single-line blocks, or a body with no width, detach nothing.
        if (lignesTriees.size < 2 || xDroit <= xGauche) return null to null
        // For a body 1000 px wide, the margin is 100 px.
        val marge = ((xDroit - xGauche) * MARGE_BORD_FRACTION).toInt()
        val tete = lignesTriees.first()
        val queue = lignesTriees.last()
        val tetePart = estCandidate(largeurMaxLigne, fraction, xGauche, xDroit, marge, tete)
        val queuePart = lignesTriees.size >= 2 && estCandidate(largeurMaxLigne, fraction, xGauche, xDroit, marge, queue)
        if (etiquette.isNotEmpty()) JournalMesures.ligne(TAG, "$etiquette DETACHEMENT bloc de ${lignesTriees.size} lignes : tete ${decrire(largeurMaxLigne, fraction, xGauche, xDroit, marge, tete, tetePart)} - queue ${decrire(largeurMaxLigne, fraction, xGauche, xDroit, marge, queue, queuePart)}")
        return (if (tetePart) tete else null) to (if (queuePart) queue else null)
    }

    /** Le noyau nu d'une extremite, signes de depart et d'arrivee effaces. */
    private fun noyauDe(l: Text.Line): String =
        l.text.replace('\n', ' ').filterNot(Char::isWhitespace).trim { !it.isLetterOrDigit() }

    /** Une extremite se detache si elle est plus courte que le seuil, collee a un bord du
     *  corps ou centree entre les deux, et si elle porte un folio. */
    private fun estCandidate(largeurMaxLigne: Int, fraction: Float, xGauche: Int, xDroit: Int, marge: Int, l: Text.Line): Boolean {
        val box = l.boundingBox ?: return false
        if (box.width() >= largeurMaxLigne * fraction) return false
        val mg = box.left - xGauche
        val md = xDroit - box.right
        // The line is well placed if it lies within the margin of at least one edge, or sits
        // centred with margins differing by at most the margin. For example, with a margin of 100,
        // margins of 450 and 470 pass, and so do 450 and 30.
        val bienPlacee = !(md > marge && mg > marge) || (mg > marge && md > marge && kotlin.math.abs(mg - md) <= marge)
        if (!bienPlacee) return false
        return folioNumerique(noyauDe(l)).first != null
    }

    private fun decrire(largeurMaxLigne: Int, fraction: Float, xGauche: Int, xDroit: Int, marge: Int, l: Text.Line, part: Boolean): String {
        val box = l.boundingBox
        return "\"${l.text.take(24)}\" largeur ${box?.width() ?: 0} px (seuil ${(largeurMaxLigne * fraction).toInt()} px) bords ${box?.left ?: 0}..${box?.right ?: 0} (corps $xGauche..$xDroit, marge $marge px)" + (if (part) " <-- DETACHEE" else "")
    }

    /** Le releve d'une page : bornes et casse du corps, nombre de lignes du corps, et hors texte classes. */
    class Releve(
        val yHaut: Int,
        val yBas: Int,
        val xGauche: Int,
        val xDroit: Int,
        val casseCorps: Int,
        val lignesCorps: Int,
        val folios: List<HorsTexte>,
        val titres: List<HorsTexte>,
        val notes: List<HorsTexte>,
        val frontaliers: List<HorsTexte>,
    )

    /** Un element hors texte, et ce qui le place hors du corps. */
    class HorsTexte(
        val texte: String,
        /** Valeur numerique du folio si le texte en est un, sinon 0. */
        val valeur: Int,
        val forme: String,
        val casse: Int,
        val casseCorps: Int,
        val cause: String,
        val boite: Rect,
    ) {
        /** Apercu lisible de l'element. */
        fun rendu(): String =
            "\"${texte.take(40)}\"${if (valeur > 0) " = $valeur ($forme)" else " ($forme)"} " +
                "casse $casse/$casseCorps - hors texte par $cause - ${boite.width()}x${boite.height()}" +
                " en ${boite.left},${boite.top}"
    }
}
