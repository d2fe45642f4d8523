package org.belvinex.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import com.google.mlkit.vision.text.Text
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Le Mapping : une image ou chaque mot est peint dans une couleur qui encode
 * son identite. Le crawler relit ensuite cette image le long des rails de
 * lignes pour reconstituer le texte dans l'ordre de lecture.
 */
object Mapping {

    private const val TAG = "testOCRMapping"

    /** Nombre de valeurs utilisees par canal pour encoder l'identite. */
    private const val BASE = 32

    /** Plus grand identifiant de mot encodable. */
    const val CAPACITE = BASE * BASE - 1

    // Ecart entre deux valeurs successives d'un canal, et demi-fenetre de
    // lissage vertical des rails.
    private const val PAS_CANAL = 8
    private const val FENETRE_RAIL = 2

    /** L'identite est portee par le rouge et le vert ; le bleu reste a zero. */
    private fun couleurDeId(id: Int): Int =
        Color.rgb(id / BASE * PAS_CANAL, id % BASE * PAS_CANAL, 0)

    /**
     * Decoding mirrors couleurDeId. Id 100 is painted as red 3 * 8 = 24 and green 4 * 8 = 32, then
     * read back as 3 * 32 + 4. The white background gives 0 here because 255 is not a multiple of
     * 8, and 0 is never a word id, so it means "no word".
     */
    private fun idDeCouleur(pixel: Int): Int {
        if (Color.blue(pixel) != 0) return 0
        val r = Color.red(pixel)
        val v = Color.green(pixel)
        // Une valeur hors de la grille des canaux n'est pas une identite.
        if (r % PAS_CANAL != 0 || v % PAS_CANAL != 0) return 0
        val id = (r / PAS_CANAL) * BASE + (v / PAS_CANAL)
        return id.takeIf { it != 0 } ?: 0
    }

    /**
     * Genere le calque de mapping (un rectangle colore par mot), le calque de
     * verification (morceaux de source ou fond blanc, rails par-dessus), les
     * rails de lignes et le texte direct.
     */
    fun genererMultiCouches(
        width: Int,
        height: Int,
        lines: List<Text.Line>,
        source: Bitmap? = null,
        etiquette: String = "",
        decalageX: Int = 0,
    ): MappingLayers {
        val pas = mesurerPas(lines)
        Log.i(TAG, "$etiquette pas inter-lignes mesure : ${"%.1f".format(pas)} px (${lines.size} segments ML Kit)")
        val lignes = fusionnerSegments(recopier(lines), pas, etiquette)
            .filter { it.isNotEmpty() }
            // Tri par ancre moyenne ; a moins de 35 % du pas, les lignes sont
            // considerees alignees et departagees par leur bord gauche.
            .sortedWith { a, b ->
                val d = a.map { it.ancre }.average() - b.map { it.ancre }.average()
                when {
                    abs(d) > pas * 0.35f -> d.compareTo(0.0)
                    else -> a.minOf { it.boite.left } - b.minOf { it.boite.left }
                }
            }
        // Extension must run before the words are collected below, since it replaces the first
        // word of each line with an extended copy.
        if (source != null) etendrePremiersMots(source, lignes, pas, etiquette)
        // Sorting by id makes mots[i] the word with id i + 1. recopier hands out ids 1..n with no
        // gap, and merging drops no word, so the crawler can look a word up as ordrePa[id - 1].
        val mots = lignes.flatten().sortedBy { it.id }
        val listeFiltree = mots.filter { it.caracteres.isNotEmpty() }

        // Mesure du debordement des lettres hors de la boite de leur mot.
        if (listeFiltree.isNotEmpty()) {
            val gauches = listeFiltree.map { it.debordGauche }.sorted()
            val droites = listeFiltree.map { it.debordDroit }.sorted()

            val nbMotsEnDehors = listeFiltree.count {
                it.debordGauche > 0 || it.debordDroit > 0
            }

            JournalMesures.ligne(
                TAG, "$etiquette DEBORD des lettres hors de la boite du mot : " +
                    "gauche mediane ${gauches[gauches.size / 2]} px / max ${gauches.last()} - " +
                    "droite mediane ${droites[droites.size / 2]} px / max ${droites.last()} - " +
                    "$nbMotsEnDehors mot(s) sur ${listeFiltree.size} concerne(s)"
            )
        }
        val couleur = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val planCouleur = Canvas(couleur)
        planCouleur.drawColor(Color.WHITE)

        // Anti-aliasing stays off so every painted pixel carries exactly its word's colour; a
        // blended edge could land on the 8-step grid and decode as another word.
        val pinceauCouleur = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = false
        }

        var trop = 0
        val rails = mutableListOf<List<PointF>>()
        val texte = StringBuilder()
        for (ligne in lignes) {
            // The rail is built before the capacity check, so a line whose words are not encoded
            // still gets a rail.
            rails.add(railDeLigne(ligne, decalageX))
            for (mot in ligne) {
                // Ids above CAPACITE are skipped because their red value would pass 255 (id 1024
                // needs 32 * 8 = 256). They get no rectangle and the crawler cannot find them, but
                // they still appear in the direct text.
                if (mot.id > CAPACITE) {
                    trop++
                    continue
                }
                pinceauCouleur.color = couleurDeId(mot.id)
                // Le rectangle est borne verticalement a 0.45 pas autour de
                // l'ancre du mot, sans sortir de la boite ML Kit.
                val gauche = mot.boite.left - decalageX
                // With a pitch of 40 px the half band is 18 px. A line anchored at 200 is painted
                // over 182..218 and the next one at 240 over 222..258, so rectangles of
                // neighbouring lines keep a gap even when their ML Kit boxes overlap.
                val demiBande = 0.45f * pas
                val haut = max(mot.boite.top.toFloat(), mot.ancre - demiBande)
                val droite = mot.boite.right - decalageX
                val bas = min(mot.boite.bottom.toFloat(), mot.ancre + demiBande)
                planCouleur.drawRect(RectF(gauche.toFloat(), haut, droite.toFloat(), bas), pinceauCouleur)
            }
            texte.append(ligne.joinToString(" ") { it.texte }).append('\n')
        }
        if (trop > 0) {
            Log.e(TAG, "$etiquette DEPASSEMENT DE CAPACITE : $trop mot(s) au-dela de $CAPACITE non encodes. Le crawler ne pourra pas les relire.")
        }

        val verification = if (source != null) {
            peindreVerification(source, width, height, mots, rails, decalageX)
        } else {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                val plan = Canvas(it)
                plan.drawColor(Color.WHITE)
                tracerRails(plan, rails)
            }
        }
        return MappingLayers(couleur, verification, rails, texte.toString(), pas, trop, mots)
    }

    /**
     * Rail d'une ligne : les centres des caracteres tries en x, chaque point
     * pris a la mediane verticale de ses voisins.
     */
    private fun railDeLigne(mots: List<Mot>, decalageX: Int): List<PointF> {
        val centres = mots.flatMap { it.caracteres }
            .map { it.centerX() to it.centerY() }
            .sortedBy { it.first }
        if (centres.isEmpty()) return emptyList()
        return (centres.indices).map { i ->
            val fenetre = (maxOf(0, i - FENETRE_RAIL)..minOf(centres.lastIndex, i + FENETRE_RAIL))
                .map { centres[it].second }.sorted()
            // FENETRE_RAIL of 2 gives a window of up to five points, shrinking to three at the
            // ends; even windows take the upper median. Heights 100, 101, 140, 102, 100 give 101
            // for the middle point, so one stray glyph does not bend the rail.
            PointF((centres[i].first - decalageX).toFloat(), fenetre[fenetre.size / 2].toFloat())
        }
    }

    /**
     * Etend vers la gauche le premier mot de chaque ligne tant que de l'encre
     * borde sa boite, a la hauteur de son ancre. La recherche s'arrete apres
     * plus d'un demi-glyphe de colonnes vides ou a 1.8 glyphe de distance.
     */
    private fun etendrePremiersMots(
        source: Bitmap,
        lignes: List<MutableList<Mot>>,
        pas: Float,
        etiquette: String,
    ) {
        val mots = lignes.flatten()
        if (mots.isEmpty()) return
        // Largeur mediane des glyphes de la page.
        val glyphes = mots.flatMap { it.caracteres }
            .map { it.width() }.sorted()
        if (glyphes.isEmpty()) return
        val glyphe = glyphes[glyphes.size / 2]
        // A median glyph under 2 px gives no usable scale for the scan.
        if (glyphe < 2) return
        // Echantillon de luminance dans les boites des mots, un pixel sur 3.
        val echant = ArrayList<Int>(16384)
        for (mot in mots) {
            for (y in mot.boite.top until mot.boite.bottom step 3) {
                if (y < 0 || y >= source.height) continue
                for (x in mot.boite.left until mot.boite.right step 3) {
                    if (x < 0 || x >= source.width) continue
                    val pixel = source.getPixel(x, y)
                    echant.add((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000)
                }
            }
        }
        if (echant.isEmpty()) return
        echant.sort()
        // Seuil d'encre : a mi-chemin entre l'encre (5e centile) et le papier (60e).
        val seuil = (echant[echant.size * 5 / 100] + echant[echant.size * 60 / 100]) / 2
        val champ = (glyphe * 1.8f).toInt()
        // A median glyph of 20 px scans up to 36 columns to the left and stops after 11
        // consecutive empty columns. etendue keeps the farthest inked column, so the empty columns
        // before the stop are not counted.
        val ecartMax = max(2, glyphe / 2)
        val etendues = ArrayList<Int>()
        for (ligne in lignes) {
            val mot = ligne.firstOrNull() ?: continue
            val demiBande = 0.35f * pas
            val debut = (mot.ancre - demiBande).toInt().coerceIn(0, source.height - 1)
            // fin is at least debut + 1, so each column probes at least one row. fin is exclusive
            // and never passes the height.
            val fin = (mot.ancre + demiBande).toInt().coerceIn(debut + 1, source.height)
            var ecart = 1
            var vides = 0
            var etendue = 0
            while (ecart <= champ) {
                val x = mot.boite.left - ecart
                if (x < 0) break
                val encre = (debut until fin).any { y ->
                    val pixel = source.getPixel(x, y)
                    (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000 < seuil
                }
                if (encre) {
                    etendue = ecart
                    vides = 0
                } else if (++vides > ecartMax) {
                    break
                }
                ecart++
            }
            if (etendue > 0) {
                ligne[0] = mot.copy(extensionGauche = etendue)
                etendues.add(etendue)
            }
        }
        if (etendues.isEmpty()) {
            JournalMesures.ligne(TAG, "$etiquette EXTENSION gauche : aucun premier mot borde d'encre")
            return
        }
        val triees = etendues.sorted()
        JournalMesures.ligne(TAG, "$etiquette EXTENSION gauche des premiers mots : " +
            "${etendues.size} ligne(s) sur ${lignes.size} - mediane ${triees[triees.size / 2]} px, " +
            "max ${triees.last()} px (glyphe median $glyphe px de large)")
    }

    private fun recopier(lines: List<Text.Line>): List<List<Mot>> {
        var id = 0
        val lignes = mutableListOf<List<Mot>>()
        for (ligne in lines) {
            val mots = mutableListOf<Mot>()
            for (element in ligne.elements) {
                val boite = element.boundingBox ?: continue
                // Ids start at 1 and grow only when a word is kept. Elements without a box
                // therefore leave no gap, and 0 stays free for "no word".
                mots.add(Mot(++id, element.text, boite, element.symbols.mapNotNull { it.boundingBox }))
            }
            if (mots.isNotEmpty()) {
                // Un tiret de fin de ligne absent du dernier mot lui est rattache.
                val trimmed = ligne.text.trimEnd()
                val dernierCar = trimmed.lastOrNull()
                // The line text may end with a dash that no element carries. It is appended to the
                // last word so the direct text and the crawler read it alike, unless that word
                // already ends with it.
                if (dernierCar == '-' || dernierCar == '–' || dernierCar == '—') {
                    val mutableMots = mots.toMutableList()
                    val lastMot = mutableMots.last()
                    if (lastMot.texte.lastOrNull() != dernierCar) {
                        mutableMots[mutableMots.size - 1] = lastMot.copy(texte = lastMot.texte + dernierCar)
                    }
                    lignes.add(mutableMots)
                } else {
                    lignes.add(mots)
                }
            }
        }
        return lignes
    }


    /**
     * Le crawler : suit chaque rail sur le calque de mapping et lit, en chaque
     * point, l'identite du mot sous le rail (ou a quelques pixels au-dessus ou
     * au-dessous). Chaque mot n'est retenu qu'une fois.
     */
    fun reconstituerParCrawler(layers: MappingLayers, etiquette: String = ""): String {
        val calque = layers.bitmapMapping
        val width = calque.width
        val height = calque.height
        val rails = layers.linePaths
        val pixels = IntArray(width * height)
        calque.getPixels(pixels, 0, width, 0, 0, width, height)
        val ordrePa = layers.mots
        
        val sb = StringBuilder()
        val vus = mutableSetOf<Int>()
        val rayon = max(2, (layers.pasMedian * 0.08f).toInt()) // Marge de 8% du pas
        
        for (rail in rails) {
            if (rail.isEmpty()) continue
            val phrase = mutableListOf<String>()
            var prec = -1
            
            for (p in rail) {
                val px = p.x.toInt()
                if (px < 0 || px >= width) continue
                val py = p.y.toInt()
                
                // Recherche verticale alternee autour du rail : 0, +1, -1, +2, -2...
                var id = 0
                // rayon is at least 2 px. With a pitch of 40 px it is 3, so rows 0, +1, -1, +2,
                // -2, +3, -3 are probed in that order and the nearest rectangle wins.
                for (d in 0..rayon) {
                    val dys = if (d == 0) intArrayOf(0) else intArrayOf(d, -d)
                    for (dy in dys) {
                        // Probes beyond the top or bottom edge are clamped to the edge row instead
                        // of reading outside the array.
                        val pixel = pixels[(py + dy).coerceIn(0, height - 1) * width + px]
                        val lu = idDeCouleur(pixel)
                        // Only ids that belong to a listed word count; any other colour that
                        // happens to sit on the grid is read as empty and the search goes on.
                        if (lu in 1..ordrePa.size) {
                            id = lu
                            break
                        }
                    }
                    if (id != 0) break
                }
                // Repeated reads of the same id along a rail are skipped at once. vus then keeps a
                // word whose rectangle is crossed by several rails only on the first rail that
                // reaches it.
                if (id == 0 || id == prec) continue
                prec = id
                if (vus.add(id)) phrase.add(ordrePa[id - 1].texte)
            }
            if (phrase.isNotEmpty()) {
                sb.append(phrase.joinToString(" ")).append('\n')
            }
        }

        val reconstitution = if (sb.isEmpty()) "" else sb.toString()
        
        comparer(etiquette, layers.texteDirect, reconstitution)
        
        // An empty reading returns a fixed message rather than an empty string; the comparison
        // above has already been given the empty text.
        return if (reconstitution.isEmpty()) "Crawler n'a rien détecté." else reconstitution
    }

    /** Compare mot a mot le texte direct et la lecture du crawler, et journalise la premiere divergence. */
    private fun comparer(etiquette: String, direct: String, crawler: String) {
        val mots = { s: String -> s.split(Regex("\\s+")).filter { it.isNotBlank() } }
        val d = mots(direct)
        val c = mots(crawler)
        var premiereDivergence = -1
        for (i in 0 until min(d.size, c.size)) {
            if (d[i] != c[i]) { premiereDivergence = i; break }
        }
        // When one word list is a prefix of the other, the divergence is placed at the end of the
        // shorter one. No context is printed then, since that index lies outside one of the lists.
        if (premiereDivergence == -1 && d.size != c.size) premiereDivergence = min(d.size, c.size)
        val verdict = when {
            d.isEmpty() -> "modele vide"
            premiereDivergence == -1 -> "IDENTIQUE"
            else -> "DIVERGENCE au mot $premiereDivergence / ${d.size}"
        }
        JournalMesures.ligne(TAG, "$etiquette crawler contre modele : $verdict - " +
            "modele ${d.size} mots, ${direct.count { it == '\n' }} lignes - " +
            "crawler ${c.size} mots, ${crawler.count { it == '\n' }} lignes")
        if (premiereDivergence in 0 until min(d.size, c.size)) {
            // Context runs from three words before the divergence to three after it, so a
            // divergence at 5 shows words 2 to 8.
            val voisin = { l: List<String> ->
                l.subList(max(0, premiereDivergence - 3), min(l.size, premiereDivergence + 4)).joinToString(" ")
            }
            JournalMesures.ligne(TAG, "$etiquette   modele  : ..." + voisin(d) + "...")
            JournalMesures.ligne(TAG, "$etiquette   crawler : ..." + voisin(c) + "...")
        }
    }

    /**
     * Image de verification : le morceau de source de chaque mot recopie a sa
     * place sur fond blanc, et les rails des lignes logiques par-dessus.
     */
    fun genererVerificationMots(source: Bitmap, lines: List<Text.Line>): Bitmap {
        val lignes = recopier(lines)
        val logiques = fusionnerSegments(lignes, mesurerPas(lines), "").filter { it.isNotEmpty() }
            .sortedBy { m -> m.map { it.ancre }.average() }
            .map { railDeLigne(it, 0) }
        return peindreVerification(source, source.width, source.height, lignes.flatten(), logiques)
    }

    /** Recopie les boites des mots depuis la source sur fond blanc, puis trace les rails. */
    private fun peindreVerification(
        source: Bitmap,
        width: Int,
        height: Int,
        mots: List<Mot>,
        rails: List<List<PointF>>,
        decalageX: Int = 0,
    ): Bitmap {
        val plan = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(plan)
        canvas.drawColor(Color.WHITE)
        val pinceau = Paint().apply { isAntiAlias = true }
        for (mot in mots) {
            val gauche = mot.boite.left.coerceIn(0, source.width - 1)
            val haut = mot.boite.top.coerceIn(0, source.height - 1)
            val droite = mot.boite.right.coerceIn(gauche + 1, source.width)
            val bas = mot.boite.bottom.coerceIn(haut + 1, source.height)
            if (droite <= gauche || bas <= haut) continue
            try {
                val morceau = Bitmap.createBitmap(source, gauche, haut, droite - gauche, bas - haut)
                // The piece is drawn at its clamped left edge, so a box reaching past the left of
                // the source starts at 0.
                canvas.drawBitmap(morceau, (gauche - decalageX).toFloat(), haut.toFloat(), pinceau)
                // The piece is released right after drawing. A failing crop or draw is skipped,
                // which leaves that word white.
                morceau.recycle()
            } catch (ignored: Exception) {
            }
        }
        tracerRails(canvas, rails)
        return plan
    }

    /**
     * Image du rebut : la source recadree, boites des mots effacees en blanc.
     * Journalise l'encre restante dans le bloc de texte et hors du bloc, les
     * taches d'encre eloignees des mots, et encadre les cases les plus chargees
     * (rouge) ainsi que le bloc de texte (magenta).
     */
    fun genererRebut(
        source: Bitmap,
        mots: List<Mot>,
        largeur: Int,
        hauteur: Int,
        decalageX: Int,
        pas: Float,
        etiquette: String,
    ): Bitmap {
        val boites = mots.map { it.boite }
        val rebut = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(rebut)
        // Only the strip starting at decalageX is copied, so rebut x equals source x minus
        // decalageX while y is unchanged; every box below is shifted by decalageX. The copy is
        // 1:1, so pixels are taken unfiltered.
        val cadreSource = Rect(decalageX, 0, decalageX + largeur, hauteur)
        val cadreRebut = Rect(0, 0, largeur, hauteur)
        val pinceauCopie = Paint().apply { isFilterBitmap = false }
        canvas.drawBitmap(source, cadreSource, cadreRebut, pinceauCopie)
        if (boites.isEmpty()) {
            Log.w(TAG, "$etiquette rebut : aucune boite de mot, l'image entiere est du rebut")
            return rebut
        }

        fun luminance(pixel: Int): Int =
            (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000

        // These pixels are read before the boxes are erased, so the block counts below cover all
        // ink, text included. They are read again after erasing.
        val pixels = IntArray(largeur * hauteur)
        rebut.getPixels(pixels, 0, largeur, 0, 0, largeur, hauteur)
        // Echantillon de luminance dans les boites des mots, un pixel sur 2.
        val echant = ArrayList<Int>(65536)
        for (b in boites) {
            for (y in b.top until b.bottom step 2) {
                if (y < 0 || y >= hauteur) continue
                for (x in b.left - decalageX until b.right - decalageX step 2) {
                    if (x < 0 || x >= largeur) continue
                    echant.add(luminance(pixels[y * largeur + x]))
                }
            }
        }
        if (echant.isEmpty()) return rebut
        echant.sort()
        val encre = echant[echant.size * 5 / 100]
        val papier = echant[echant.size * 60 / 100]
        val seuil = (encre + papier) / 2
        // Encre du texte, comptee sur l'echantillon (un pixel sur 4).
        val encreTexte = echant.count { it < seuil }

        // Bloc de texte : enveloppe des boites, dans le repere du rebut.
        val blocGauche = (boites.minOf { it.left } - decalageX).coerceIn(0, largeur - 1)
        val blocDroite = (boites.maxOf { it.right } - decalageX).coerceIn(blocGauche + 1, largeur)
        val blocHaut = boites.minOf { it.top }.coerceIn(0, hauteur - 1)
        val blocBas = boites.maxOf { it.bottom }.coerceIn(blocHaut + 1, hauteur)
        val blocLargeur = blocDroite - blocGauche
        // Le bloc est rapporte a une largeur de 105 mm.
        val pxParMm = blocLargeur / 105.0f
        val blocHauteur = blocBas - blocHaut
        if (blocLargeur > 0 && blocHauteur > 0) {
            // Pour chaque pixel du bloc, la plus petite marge autour d'une boite
            // qui le couvre (rang + 1), ou 0 s'il est hors de toutes les marges.
            val marges = intArrayOf(0, 2, 4, 8, 16, 32)
            val taille = blocLargeur * blocHauteur
            val zone = ByteArray(taille)
            // Margins are written from widest to narrowest, so each pixel keeps the narrowest
            // margin that reaches it. A pixel 3 px right of a box is covered by margins 32, 16, 8
            // and 4; the last write is k = 2, so its rank is 3.
            for (k in 5 downTo 0) {
                val m = marges[k]
                for (b in boites) {
                    val g = (b.left - decalageX - m).coerceIn(blocGauche, blocDroite)
                    val d = (b.right - decalageX + m).coerceIn(blocGauche, blocDroite)
                    val h = (b.top - m).coerceIn(blocHaut, blocBas)
                    val bas = (b.bottom + m).coerceIn(blocHaut, blocBas)
                    for (y in h until bas) {
                        // Subtracting blocGauche here lets the loop index zone with the rebut x
                        // directly. The cell is (y - blocHaut) * blocLargeur + (x - blocGauche),
                        // and the clamping above keeps it inside the block.
                        val base = (y - blocHaut) * blocLargeur - blocGauche
                        for (x in g until d) {
                            zone[base + x] = (k + 1).toByte()
                        }
                    }
                }
            }
            var encreBloc = 0
            val parMarge = IntArray(6)
            // Pixels d'encre a plus de 4 px de toute boite.
            val candidats = BooleanArray(taille)
            for (y in blocHaut until blocBas) {
                val ligne = y * largeur
                val base = (y - blocHaut) * blocLargeur - blocGauche
                for (x in blocGauche until blocDroite) {
                    if (luminance(pixels[ligne + x]) < seuil) {
                        encreBloc++
                        val i = base + x
                        val rang = zone[i].toInt()
                        for (k in 0 until 6) {
                            // A pixel counts for margin k when no box's margin k reaches it. Rank
                            // 3 (within 4 px but not within 2 px) counts for margins 0 and 2 only,
                            // so parMarge[k] is the ink farther than marges[k] from every box.
                            if (rang == 0 || rang > k + 1) parMarge[k]++
                        }
                        // A rank above 3 means outside the 4 px margin, marges[2].
                        if (rang == 0 || rang > 3) candidats[i] = true
                    }
                }
            }
            JournalMesures.ligne(TAG, "$etiquette REBUT encre du bloc : $encreBloc px (denominateur, compte a pleine resolution)")
            JournalMesures.ligne(TAG, "$etiquette REBUT marge : " + marges.indices.joinToString("  ") { k ->
                val part = if (encreBloc > 0) parMarge[k] * 100.0f / encreBloc else 0.0f
                "${marges[k]}px=${"%.2f".format(part)}%"
            })

            val aires = mots.flatMap { it.caracteres }.map { it.width() * it.height() }.sorted()
            val aireGlyphe = if (aires.isEmpty()) 0 else aires[aires.size / 2]
            if (aireGlyphe > 0) {
                // A median glyph of 20 by 30 px gives an area of 600 and a minimum spot of 200 px.
                val tacheMin = aireGlyphe / 3
                var pile = IntArray(8192)
                var hauteurPile = 0
                fun empiler(i: Int) {
                    if (hauteurPile == pile.size) {
                        pile = pile.copyOf(pile.size * 2)
                    }
                    pile[hauteurPile++] = i
                }
                val taches = ArrayList<Triple<Int, Int, Int>>()
                var nbTaches = 0
                // Remplissage 4-connexe des candidats : chaque composante est une tache.
                for (depart in 0 until taille) {
                    if (!candidats[depart]) continue
                    hauteurPile = 0
                    empiler(depart)
                    // A pixel is cleared when it is pushed, so it is pushed at most once and the
                    // stack never holds more than taille entries. The stack doubles from 8192 when
                    // full.
                    candidats[depart] = false
                    var sommeX = 0L
                    var sommeY = 0L
                    var n = 0
                    while (hauteurPile > 0) {
                        val p = pile[--hauteurPile]
                        // Indexes are relative to the block; the centroid is shifted back by
                        // blocGauche and blocHaut into rebut coordinates.
                        val x = p % blocLargeur
                        val y = p / blocLargeur
                        n++
                        sommeX += x.toLong()
                        sommeY += y.toLong()
                        if (x > 0) {
                            val voisin = p - 1
                            if (candidats[voisin]) {
                                candidats[voisin] = false
                                empiler(voisin)
                            }
                        }
                        if (x < blocLargeur - 1) {
                            val voisin = p + 1
                            if (candidats[voisin]) {
                                candidats[voisin] = false
                                empiler(voisin)
                            }
                        }
                        if (y > 0) {
                            val voisin = p - blocLargeur
                            if (candidats[voisin]) {
                                candidats[voisin] = false
                                empiler(voisin)
                            }
                        }
                        if (y < blocHauteur - 1) {
                            val voisin = p + blocLargeur
                            if (candidats[voisin]) {
                                candidats[voisin] = false
                                empiler(voisin)
                            }
                        }
                    }
                    if (n >= tacheMin) {
                        nbTaches++
                        taches.add(Triple(n, (sommeX / n).toInt() + blocGauche, (sommeY / n).toInt() + blocHaut))
                    }
                }
                JournalMesures.ligne(TAG, "$etiquette REBUT taches : $nbTaches tache(s) d'au moins $tacheMin px " +
                    "(tiers d'un glyphe median de $aireGlyphe px) apres effacement a 4 px - sur ${mots.size} mots")
                for ((n, x, y) in taches.sortedByDescending { it.first }.take(6)) {
                    JournalMesures.ligne(TAG, "$etiquette REBUT tache : $n px en x=$x y=$y soit " +
                        "${"%.0f".format(x / pxParMm)} x ${"%.0f".format(y / pxParMm)} mm")
                }
            }
        }

        // Effacement des boites des mots, elargies d'une marge.
        val marge = max(1, (0.05f * pas).toInt())
        // A pitch of 40 px gives a 2 px margin; rectangles that pass the bitmap edge are clipped
        // by the canvas.
        val blanc = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.FILL
            isAntiAlias = false
        }
        for (b in boites) {
            canvas.drawRect(
                RectF(
                    (b.left - decalageX - marge).toFloat(),
                    (b.top - marge).toFloat(),
                    (b.right - decalageX + marge).toFloat(),
                    (b.bottom + marge).toFloat()
                ),
                blanc
            )
        }
        rebut.getPixels(pixels, 0, largeur, 0, 0, largeur, hauteur)

        // Encre restante, comptee par cases d'environ un pas de cote.
        val tailleCase = max(8, pas.toInt())
        // Ceiling division gives partial cells at the right and bottom edges their own slot. Cells
        // are at least 8 px wide.
        val colonnes = (largeur + tailleCase - 1) / tailleCase
        val nbCases = (hauteur + tailleCase - 1) / tailleCase * colonnes
        val grille = IntArray(nbCases)
        var dedans = 0
        var dehors = 0
        for (y in 0 until hauteur) {
            val rangee = y / tailleCase * colonnes
            val ligne = y * largeur
            val dansBloc = y in blocHaut until blocBas
            for (x in 0 until largeur) {
                // The threshold from before erasing is reused, so remaining ink is judged like the
                // text ink. Only ink inside the block fills the grid.
                if (luminance(pixels[ligne + x]) < seuil) {
                    if (dansBloc && x >= blocGauche && x < blocDroite) {
                        dedans++
                        grille[rangee + x / tailleCase]++
                    } else {
                        dehors++
                    }
                }
            }
        }
        // The sample took one pixel in four, so encreTexte * 4 estimates the text ink at full
        // resolution. With 5000 sampled ink pixels and 400 remaining, the share is 400 / (20000 +
        // 400), about 1.96 %.
        val pourcent = if (dedans + encreTexte > 0) dedans * 100.0f / (encreTexte * 4 + dedans) else 0.0f
        JournalMesures.ligne(TAG, "$etiquette REBUT : seuil d'encre $seuil (encre $encre / papier $papier), " +
            "marge d'effacement $marge px")
        JournalMesures.ligne(TAG, "$etiquette REBUT : encre restante DANS le bloc $dedans px = " +
            "${"%.2f".format(pourcent)} % de l'encre du texte - HORS bloc $dehors px (bord de page, lutrin, page voisine)")

        // Only cells with remaining ink are ranked, and at most five are boxed.
        val chargees = (0 until nbCases).filter { grille[it] > 0 }
            .sortedByDescending { grille[it] }
            .take(5)
        val rouge = Paint().apply {
            color = Color.RED
            style = Paint.Style.STROKE
            strokeWidth = 3f
            isAntiAlias = true
        }
        for (case in chargees) {
            val x = case % colonnes * tailleCase
            val y = case / colonnes * tailleCase
            JournalMesures.ligne(TAG, "$etiquette REBUT : case chargee ${grille[case]} px en x=$x y=$y soit " +
                "${"%.0f".format(x.toFloat() / pxParMm)} x ${"%.0f".format(y.toFloat() / pxParMm)} mm")
            canvas.drawRect(x.toFloat(), y.toFloat(), (x + tailleCase).toFloat(), (y + tailleCase).toFloat(), rouge)
        }
        val magenta = Paint().apply {
            color = Color.MAGENTA
            style = Paint.Style.STROKE
            strokeWidth = 3f
            isAntiAlias = true
        }
        canvas.drawRect(blocGauche.toFloat(), blocHaut.toFloat(), blocDroite.toFloat(), blocBas.toFloat(), magenta)
        return rebut
    }

    /** Trace chaque rail en bleu semi-transparent. */
    private fun tracerRails(canvas: Canvas, rails: List<List<PointF>>) {
        val pinceau = Paint().apply {
            color = Color.BLUE
            style = Paint.Style.STROKE
            strokeWidth = 4f
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
            alpha = 180
        }
        for (rail in rails) {
            if (rail.isEmpty()) continue
            val p = Path()
            p.moveTo(rail.first().x, rail.first().y)
            for (m in rail) p.lineTo(m.x, m.y)
            canvas.drawPath(p, pinceau)
        }
    }

    /**
     * Pas inter-lignes : mediane des ecarts entre centres de lignes successifs,
     * en ignorant les ecarts inferieurs a la moitie de la hauteur mediane.
     */
    fun mesurerPas(lines: List<Text.Line>, defaut: Float = 40f): Float {
        val boites = lines.mapNotNull { it.boundingBox }
        if (boites.size < 2) return defaut
        val hauteurMediane = boites.map { it.height() }.sorted()[boites.size / 2].toFloat()
        val y = boites.map { it.centerY() }.sorted()
        // Gaps under half the median line height come from segments on the same row and are
        // dropped; with a median height of 30 px, any gap of 15 px or less is ignored.
        val ecarts = (1 until y.size).map { (y[it] - y[it - 1]).toFloat() }
            .filter { it > 0.5f * hauteurMediane }
            .sorted()
        // Aucun ecart exploitable : estimation a partir de la hauteur de ligne.
        if (ecarts.isEmpty()) return hauteurMediane * 1.4f
        return ecarts[ecarts.size / 2]
    }

    /**
     * Fusionne les segments de ligne ML Kit en lignes logiques : chaque ligne
     * absorbe tour a tour le segment qui commence le plus pres de sa fin, a
     * moins de 0.35 pas de l'ancre prolongee par la pente locale et a moins de
     * 3 pas horizontalement.
     */
    private fun fusionnerSegments(
        segments: List<List<Mot>>,
        pas: Float,
        etiquette: String,
    ): List<MutableList<Mot>> {
        val tolerance = 0.35f * pas
        val jeuHoriz = 3f * pas
        val listes = segments.filter { it.isNotEmpty() }
            .sortedWith { a, b ->
                val dAncre = a.minOf { it.ancre } - b.minOf { it.ancre }
                when {
                    abs(dAncre) > tolerance -> dAncre
                    else -> a.minOf { it.boite.left } - b.minOf { it.boite.left }
                }
            }
            .map { it.toMutableList() }.toMutableList()

        if (etiquette.isNotEmpty()) {
            listes.forEachIndexed { i, l ->
                Log.i(TAG, "$etiquette tri-initial   segment ${i + 1}/${listes.size} ancre=${l.minOf { it.ancre }} boite=[${l.first().boite.left},${l.first().boite.top}..${l.last().boite.right},${l.last().boite.bottom}] : ${l.joinToString(" ") { m -> m.texte }}")
            }
        }

        val lignes = mutableListOf<MutableList<Mot>>()
        var wadis = 0
        while (listes.isNotEmpty()) {
            val ligne = listes.removeAt(0)
            while (true) {
                val fin = ligne.lastOrNull() ?: break
                val pente = penteLocale(ligne)
                val ouverte = listes.size
                // Le candidat retenu minimise l'ecart vertical plus 5 % de l'ecart horizontal.
                var champion = -1
                var meilleur = Float.MAX_VALUE
                for (i in 0 until ouverte) {
                    val debut = listes[i].firstOrNull() ?: continue
                    val dx = debut.boite.left - fin.boite.right
                    // With a pitch of 40 px, a candidate must start between 20 px left of the
                    // line's end (a slight overlap) and 120 px right of it, and within 14 px of
                    // the predicted anchor.
                    if (dx < -0.5f * pas || dx > jeuHoriz) continue
                    // The anchor is extended along the local slope. A slope of 0.02 over 200 px
                    // between centres predicts an anchor 4 px greater.
                    val decalage = (debut.boite.centerX() - fin.boite.centerX()) * pente
                    val ecartY = abs(debut.ancre - (fin.ancre + decalage))
                    if (ecartY > tolerance) continue
                    // The horizontal term only breaks near ties. ecartY 4 at dx 100 scores 9 and
                    // loses to ecartY 8 at dx 10, which scores 8.5.
                    val score = ecartY + 0.05f * dx
                    if (score < meilleur) {
                        meilleur = score
                        champion = i
                    }
                }
                if (champion == -1) break
                // The absorbed segment leaves listes, so each segment ends in exactly one line and
                // both loops end. The next pass measures from the new last word and its slope.
                ligne.addAll(listes.removeAt(champion))
                wadis++
            }
            lignes.add(ligne)
        }
        if (etiquette.isNotEmpty()) {
            Log.i(TAG, "$etiquette chainage : ${lignes.size} lignes logiques, $wadis soudure(s) - tolerances ${"%.1f".format(tolerance)} px verticale / ${"%.0f".format(jeuHoriz)} px horizontale")
            lignes.forEachIndexed { i, l ->
                Log.i(TAG, "$etiquette chainage   ligne ${i + 1}/${lignes.size} (${l.size} mot(s)) : ${l.joinToString(" ") { it.texte }}")
            }
        }
        return lignes
    }

    /** Pente de l'ancre sur les trois derniers mots de la ligne ; zero s'il y a
     *  moins de deux mots ou s'ils sont presque alignes verticalement. */
    private fun penteLocale(ligne: List<Mot>): Float {
        val n = ligne.takeLast(3)
        if (n.size < 2) return 0f
        val a = n.first()
        val b = n.last()
        val dx = b.boite.centerX() - a.boite.centerX()
        // dx is an integer here, so this only rejects equal centres, avoiding a division by zero.
        if (abs(dx) < 1) return 0f
        return (b.ancre - a.ancre).toFloat() / dx
    }
}
