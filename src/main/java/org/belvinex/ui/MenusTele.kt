package org.belvinex.ui

import androidx.compose.ui.graphics.Color

/**
 * Menus contextuels affichés en popup pour la télécommande.
 *
 * [Bouton.action] : un paquet `local-*` désigne une action locale du host, un paquet
 * `touche-*` la touche à simuler.
 */
object MenusTele {
    // Couleurs des boutons, portées par CHAQUE bouton : on peut ainsi choisir la teinte
    // individuellement, quelle que soit la rangée qui l'accueille.
    val BLANC = Color(0xFF2E2E2E)
    val ROUGE = Color(0xFFC62828)
    val VERT = Color(0xFF2E7D32)
    val BLEU = Color(0xFF1565C0)
    val JAUNE = Color(0xFFF9A825)

    /**
     * Un bouton. Sans `large`, les boutons remplissent la rangée au fil de la définition
     * (voir [lignes]) ; `large` lui vaut une rangée entière.
     */
    data class Bouton(
        val libelle: String,
        val action: String,
        val couleur: Color = BLANC,
        val large: Boolean = false,
        val repete: Boolean = false,
        val poids: Float = 1f,
        val largeur: Float = 1f,
    )

    /**
     * colonnes only bounds buttons without large, which always take a full row whatever its value.
     */
    data class Menu(
        val titre: String,
        val info: String,
        val boutons: List<Bouton>,
        /** Nombre de boutons ordinaires par rangée (voir [lignes]). */
        val colonnes: Int = 2,
    )

    /** Contextes pour lesquels [pour] fournit un menu. */
    val CONTEXTES = setOf("accueil", "livres", "lecture", "lecture-voix", "page-n", "parametres")

    /** Livre de la bibliothèque, tel que le menu « Mes livres » l'affiche. */
    data class Livre(val id: Int, val titre: String, val pages: Int, val termine: Boolean)

    // Valeurs locales du host.
    const val FERMER_REGLAGES = "local-lecture" // options → popup lecture
    const val OUVRIR_REGLAGES = "local-reglages" // popup lecture → options
    const val LISTE_LIVRES = "local-livres" // « Mes livres » : déplie la liste des livres
    const val ZONE_DEFILEMENT = "zone-defilement" // bouton-bande de défilement
    const val RIEN = "local-rien" // bouton passif : label dynamique sans action attachée

    /** Bouton dont l'action est la touche [touche] (`touche-*`). */
    private fun t(
        libelle: String,
        touche: String,
        couleur: Color = BLANC,
        large: Boolean = false,
        repete: Boolean = false,
    ): Bouton = Bouton(libelle, "touche-$touche", couleur, large, repete)

    /** `null` pour un contexte libre (aucune popup). */
    fun pour(
        ctx: String,
        info: String,
        retourCapture: Boolean,
        reglages: Boolean,
        livres: List<Livre>,
    ): Menu? = when (ctx) {
        "accueil" -> Menu(
            "ACCUEIL", info,
            listOf(
                t("CONTINUER LA LECTURE", "MEDIA_PLAY_PAUSE", large = true),
                t("MES LIVRES", "PROG_GREEN", VERT, large = true),
                t("LOUPE", "PROG_BLUE", BLEU),
                t("LOUPE AUDIO", "PROG_YELLOW", JAUNE),
            ),
        )
        "lecture", "lecture-voix" ->
            if (reglages) Menu(
                "OPTIONS", info,
                listOf(
                    t("PARAMÈTRES (écran TV)", "PROG_YELLOW", JAUNE, large = true),
                    // L'étiquette nomme l'affichage atteint au CLIC SUIVANT.
                    t("AFFICHAGE : ${affichageSuivant(info)}", "PROG_BLUE", BLEU, large = true),
                    t("ZOOM −", "MEDIA_REWIND", repete = true),
                    t("ZOOM +", "MEDIA_FAST_FORWARD", repete = true),
                    Bouton("◀ RETOUR À LA LECTURE", FERMER_REGLAGES, large = true),
                ),
            )
            else Menu(
                if (ctx == "lecture-voix") "LECTURE À VOIX HAUTE" else "LECTURE", info,
                listOf(
                    t("ACCUEIL", "PROG_RED", ROUGE, large = true),
                    Bouton("OPTIONS", OUVRIR_REGLAGES, JAUNE),
                    t(if (ctx == "lecture-voix") "■ STOP" else "▶ AUDIO", "SPACE"),
                    // Bande de défilement pleine largeur.
                    Bouton("DÉFILEMENT OU CLIC", ZONE_DEFILEMENT, large = true, poids = 4f),
                    t("◀", "DPAD_LEFT"),
                    // CAPTURE ou PAGE N° selon `retourCapture`, deux fois plus large.
                    t(if (retourCapture) "CAPTURE" else "PAGE N°", "PROG_GREEN", VERT)
                        .copy(largeur = 2f),
                    t("▶", "DPAD_RIGHT"),
                ),
                colonnes = 3,
            )
        // Clavier numérique sur trois colonnes.
        "page-n" -> Menu(
            "ALLER À LA PAGE", info,
            listOf(
                t("1", "1"), t("2", "2"),
                t("3", "3"), t("4", "4"),
                t("5", "5"), t("6", "6"),
                t("7", "7"), t("8", "8"),
                t("9", "9"), t("EFFACER", "DEL"),
                t("0", "0"), t("ALLER", "DPAD_CENTER", VERT),
                t("ANNULER", "BACK", ROUGE, large = true),
            ),
            colonnes = 3,
        )
        "livres" -> {
            // L'info est un id, un séparateur `|`, puis le titre : le libellé du livre trouvé
            // dans la bibliothèque prime, sinon le titre de l'info.
            val id = info.substringBefore('|').toIntOrNull()
            // Livre.id is an Int, so a null id (a prefix that is not a number) matches no book and
            // the info title is used.
            val live = livres.firstOrNull { it.id == id }
            // Without a '|', substringAfter returns the whole info, which then serves as the
            // title. A blank title becomes "…".
            val titre = live?.let(::libelleLivre)
                ?: info.substringAfter('|').ifBlank { "…" }
            // The raw info is not passed on here; the title is shown in the header button instead.
            Menu(
                "MES LIVRES", "",
                listOf(
                    // Titre du livre ouvert : le toucher déplie la bibliothèque ; avec un
                    // seul livre, l'en-tête reste inerte.
                    Bouton(
                        if (livres.size > 1) "▼  $titre" else titre,
                        if (livres.size > 1) LISTE_LIVRES else RIEN,
                        large = true, poids = 1.6f,
                    ),
                    t("LIRE CE LIVRE", "DPAD_CENTER", large = true),
                    t("CAPTURER CE LIVRE", "PROG_GREEN", VERT),
                    t("COUVERTURE", "PROG_BLUE", BLEU),
                    t("FERMER", "PROG_RED", ROUGE, large = true),
                ),
            )
        }
        "parametres" -> Menu(
            "PARAMÈTRES", info,
            listOf(
                t("+  ▶", "DPAD_RIGHT", repete = true),
                t("▲", "DPAD_UP"),
                t("−  ◀", "DPAD_LEFT", repete = true),
                t("▼", "DPAD_DOWN"),
                t("OK", "DPAD_CENTER", VERT, large = true),
                t("FERMER", "BACK", ROUGE, large = true),
            ),
        )
        else -> null
    }

    /** Étiquette de la bascule d'affichage : nomme le mode atteint au CLIC SUIVANT. */
    fun affichageSuivant(info: String): String = when (info.substringAfterLast(" · ", "")) {
        "noir et blanc" -> "TEXTE"
        "texte" -> "INVERSÉ"
        "inversé" -> "N/B"
        else -> "N/B · TEXTE · INVERSÉ" // mode inconnu : on égrène le cycle
    }

    /** Libellé d'un livre dans la liste/le sélecteur (avancement inclus). */
    fun libelleLivre(l: Livre): String {
        val titre = l.titre.ifBlank { "Sans titre" }
        // A negative page count hides the count. 0 and 1 stay singular, so 12 pages on a finished
        // book give "Titre · 12 pages · ✓ terminé".
        val pages = if (l.pages >= 0) " · ${l.pages} page${if (l.pages > 1) "s" else ""}" else ""
        val termine = if (l.termine) " · ✓ terminé" else ""
        return titre + pages + termine
    }

    /** Coupe une liste de boutons linéaires en rangées (`large` → rangée dédiée). */
    fun lignes(m: Menu, boutons: List<Bouton>): List<List<Bouton>> {
        // Each large button gets a row of its own, and the others fill rows of m.colonnes in list
        // order. With colonnes = 3, the "page-n" keypad gives 1 2 3 / 4 5 6 / 7 8 9 / EFFACER 0
        // ALLER / ANNULER.
        val out = mutableListOf<List<Bouton>>()
        var rangee = mutableListOf<Bouton>()
        for (b in boutons) {
            if (b.large) {
                // A partly filled row is closed before a large button so list order is kept. In
                // the reading menu, OPTIONS and the audio key share a row of two above the scroll
                // strip.
                if (rangee.isNotEmpty()) {
                    out += rangee
                    rangee = mutableListOf()
                }
                out += listOf(b)
                continue
            }
            rangee += b
            // The test is equality, so a colonnes of zero or less never closes a row here. Buttons
            // then gather until the next large button or the end of the list.
            if (rangee.size == m.colonnes) {
                out += rangee
                rangee = mutableListOf()
            }
        }
        // The last row may be shorter than colonnes. An empty button list yields no rows.
        if (rangee.isNotEmpty()) {
            out += rangee
        }
        return out
    }
}
