package org.belvinex.ocr

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.text.Text
import java.util.WeakHashMap

/**
 * Mesure de la **hauteur des minuscules** (la « hauteur x ») sur les lignes du recognizer,
 * pour calculer automatiquement le **ratio de casse** d'une ligne par rapport à ses voisines.
 *
 *  - Lissage par fenêtre : ratio_i = x_propre_i / médiane(x_propre des [VOISINES_PAR_COTE] voisines de chaque côté).
 *  - Mesure en pixels quand un bitmap est fourni : hauteur du trait d'encre des lettres x.
 *  - Mesure géométrique sinon : hauteur des boîtes des lettres x ; repli sur les boîtes de tous les symboles.
 *
 * Résultat : [Mesure] avec `ratio`, la hauteur propre en pixels, la référence, la méthode.
 */
object MesureCasse {

    // Taille de la fenêtre de lissage pour le ratio de casse.
    // Par côté : fenêtre = [i-VOISINES_PAR_COTE, i+VOISINES_PAR_COTE], médiane de x_propre comme référence.
    const val VOISINES_PAR_COTE = 3

    // Nombre minimum de lettres à x pour estimer une hauteur de ligne
    const val MIN_LETTRES_X = 3

    private val LETTRES_X = setOf('a', 'c', 'e', 'm', 'n', 'o', 'r', 's', 'u', 'v', 'w', 'x', 'z')

    // Cache des traits d'encre (bitmap → boundingBox → (haut, bas))
    // WeakHashMap : l'entrée disparaît quand le bitmap n'est plus référencé.
    private val caches = WeakHashMap<Bitmap, HashMap<Rect, Pair<Int, Int>?>>()
    private var cacheTrouves = 0
    private var cacheCalcules = 0

    /**
     * Représente la mesure d'une ligne pour le calcul du ratio de casse.
     *  - [ratio] : x_propre_i / médiane(x_propre des voisines), null si mesure impossible
     *  - [propre] : hauteur propre en pixels de cette ligne
     *  - [reference] : médiane des x_propre de la fenêtre de lissage
     *  - [methode] : "encre" ou "x" (primaire), "tous" (repli tous symboles), "-" (pas de ratio)
     *  - [ratioBoites] : ratio des hauteurs x géométriques quand la mesure primaire est à l'encre, sinon null
     */
    data class Mesure(
        val ratio: Float?,
        val propre: Float?,
        val reference: Float?,
        val methode: String,
        val ratioBoites: Float? = null,
    ) {
        val detail: String
            get() {
                // String.format uses the default locale, so the decimal separator may be a comma.
                val casse = ratio?.let { "%.2f".format(it) } ?: "-"
                val x = propre?.let { "%.0f".format(it) } ?: "-"
                val ref = reference?.let { "%.0f".format(it) } ?: "-"
                val bb = ratioBoites?.let { " [boites %.2f]".format(it) } ?: ""
                return "casse=$casse ($methode $x/$ref px)$bb"
            }
    }

    /**
     * For an even count this returns the upper middle element rather than an average, e.g. [2, 4,
     * 6, 8] gives 6; with two values it returns the larger one.
     */
    private fun mediane(v: List<Float>): Float? =
        if (v.isEmpty()) null else v.sorted()[v.size / 2]

    /**
     * Clé d'une ligne dans le résultat de [mesurer] : boundingBox + texte.
     */
    fun cle(ligne: Text.Line): String {
        val bb = ligne.boundingBox
        val txt = ligne.text
        // Two lines with the same box and text share a key, and the later one overwrites the
        // earlier one in mesurer.
        return "$bb|$txt"
    }

    /**
     * Hauteur géométrique des minuscules x pour une ligne donnée :
     * médiane des hauteurs des boîtes englobantes des symboles de type x.
     *
     * @return hauteur x en pixels, ou null si moins de [MIN_LETTRES_X] lettres x trouvées
     */
    fun hauteurX(ligne: Text.Line): Float? {
        val symboles = ligne.elements.flatMap { it.symbols }
        // Only single-character symbols from LETTRES_X count.
        val lettresX = symboles.filter { sym -> sym.text.length == 1 && sym.text[0] in LETTRES_X }
        val hauteurs = lettresX
            .mapNotNull { it.boundingBox?.height()?.toFloat() }
            .filter { it > 0f }
        return if (hauteurs.size >= MIN_LETTRES_X) mediane(hauteurs) else null
    }

    /**
     * Hauteur du trait d'encre d'un symbole, mesurée par scan des pixels du bitmap source
     * (voir [traitEncre]).
     *
     * @param bitmap bitmap source
     * @param s symbole ML Kit
     * @return hauteur d'encre en pixels, ou null si la mesure échoue
     */
    fun hauteurEncre(bitmap: Bitmap, s: Text.Symbol): Float? {
        val range = traitEncre(bitmap, s) ?: return null
        // Both ends are inclusive, e.g. (10, 19) is 10 px.
        return (range.second - range.first + 1).toFloat()
    }

    /**
     * Retourne l'étendue verticale (haut, bas) du trait d'encre du symbole, en pixels globaux.
     *
     * Les résultats sont mis en cache par bitmap et par boundingBox.
     */
    fun traitEncre(bitmap: Bitmap, s: Text.Symbol): Pair<Int, Int>? {
        val b = s.boundingBox ?: return null

        synchronized(caches) {
            val cache = caches.getOrPut(bitmap) { HashMap() }
            // containsKey is needed because a failed measure is cached as null; a plain get could
            // not tell a cached failure from a missing entry, and failures would be recomputed
            // every time.
            if (cache.containsKey(b)) {
                cacheTrouves++
                return cache[b]
            }
            cacheCalcules++
        }

        // Hors verrou : calculer
        val result = traitEncreCalcul(bitmap, b)

        // Réinsérer le résultat au cache
        synchronized(caches) {
            // The key is a copy of the box, so later changes to the symbol's Rect cannot alter a
            // key already inside the HashMap.
            caches[bitmap]?.put(Rect(b), result)
        }

        return result
    }

    /** Statistiques du cache pour debug */
    fun statsCache(): String = synchronized(caches) {
        "cache encre $cacheTrouves repris / $cacheCalcules calcules"
    }

    /**
     * Calcul réel de l'étendue (haut, bas) du trait d'encre en pixels globaux.
     *
     * Stratégie :
     *  1. Récupère les pixels de la zone du symbole (marge horizontale retirée, marge verticale
     *     d'une demi-hauteur de chaque côté).
     *  2. Conversion en niveaux de gris, seuil au milieu entre min et max de la zone.
     *  3. Profil horizontal : une ligne de pixels contient de l'encre si au moins un pixel est sous le seuil.
     *  4. Ligne de départ : ligne d'encre la plus proche du milieu de la boîte (± 1/4 de la hauteur).
     *  5. Extension vers le haut puis vers le bas tant que l'écart jusqu'à la prochaine ligne d'encre
     *     ne dépasse pas max(2, hauteur / 8).
     *
     * Appelé par [traitEncre] lorsque les résultats ne sont pas déjà en cache.
     */
    private fun traitEncreCalcul(bitmap: Bitmap, b: android.graphics.Rect): Pair<Int, Int>? {
        val hauteur = b.height()
        val largeur = b.width()

        // Boîte trop petite pour le scan
        if (hauteur < 6 || largeur < 3) return null

        // 15 % of the width is trimmed on each side, e.g. width 20 removes 3 px per side.
        val padH = largeur * 0.15f
        val xMin = (b.left + padH).toInt().coerceIn(0, bitmap.width - 1)
        // The right and bottom bounds are exclusive, so they may equal the bitmap width or height.
        val xMax = (b.right - padH).toInt().coerceIn(0, bitmap.width)
        // Half a height is added above and below so the scan can see ink that leaves the box;
        // clamping can make this margin uneven.
        val yMin = (b.top - hauteur / 2).coerceIn(0, bitmap.height - 1)
        val yMax = (b.bottom + hauteur / 2).coerceIn(0, bitmap.height)

        val zoneW = xMax - xMin
        val zoneH = yMax - yMin
        // After clamping, a box lying mostly outside the bitmap leaves too small a zone.
        if (zoneW < 2 || zoneH < 6) return null

        // ── Récupérer les pixels ──
        val pixels = IntArray(zoneW * zoneH)
        try {
            bitmap.getPixels(pixels, 0, zoneW, xMin, yMin, zoneW, zoneH)
        } catch (e: Exception) {
            // Bitmap recyclé, format incompatible, ou zone hors-bornes → null
            return null
        }

        // ── Seuillage adaptatif (min + max de la zone) ──
        var minG = 255
        var maxG = 0
        val gris = IntArray(pixels.size)
        for (i in pixels.indices) {
            val r = (pixels[i] shr 16) and 0xFF
            val g = (pixels[i] shr 8) and 0xFF
            val bi = pixels[i] and 0xFF
            // Integer luma with 299/587/114 weights stays in 0..255; alpha is ignored.
            val luma = (r * 299 + g * 587 + bi * 114) / 1000
            if (luma < minG) minG = luma
            if (luma > maxG) maxG = luma
            gris[i] = luma
        }

        // Zone trop uniforme (pas de noir/blanc séparé) → échec
        val contraste = maxG - minG
        // Below 40 grey levels between darkest and lightest, the midpoint would split noise
        // instead of ink from paper.
        if (contraste < 40) return null

        // Midpoint threshold, e.g. min 20 and max 220 give 120; only strictly darker pixels count
        // as ink.
        val seuil = (minG + maxG) / 2

        // ── Profil horizontal : pixels noirs par ligne ──
        val profil = BooleanArray(zoneH)
        for (y in 0 until zoneH) {
            var nbNoirs = 0
            for (x in 0 until zoneW) {
                if (gris[y * zoneW + x] < seuil) nbNoirs++
            }
            profil[y] = nbNoirs > 0  // au moins 1 pixel noir = cette ligne contient du texte
        }

        // ── Ligne de départ : ligne d'encre la plus proche du milieu de la boîte ──
        val yMil = ((b.top + b.bottom) / 2) - yMin
        val margeScan = hauteur / 4
        var baseline = -1

        // At delta 0 the same row is tested twice; the upper row is checked first, so it wins a
        // tie.
        for (delta in 0..margeScan) {
            val haut = yMil - delta
            if (haut in 0 until zoneH && profil[haut]) {
                baseline = haut
                break
            }
            val bas = yMil + delta
            if (bas in 0 until zoneH && profil[bas]) {
                baseline = bas
                break
            }
        }
        if (baseline < 0) return null

        // ── Extension du trait : on saute les écarts d'au plus gapMin lignes vides ──
        val gapMin = maxOf(2, hauteur / 8)  // au moins 2px, ou 1/8 de la hauteur

        // Each pass looks up to gapMin rows above for the next ink row and jumps there; it stops
        // when the gap exceeds gapMin or reaches row 0 without finding ink.
        var topX = baseline
        while (true) {
            var dy = 1
            while (dy <= gapMin) {
                val testY = topX - dy
                if (testY < 0 || profil[testY]) break
                dy++
            }
            val suivant = topX - dy
            if (suivant < 0 || dy > gapMin) break  // écart trop grand ou bord de zone
            topX = suivant
        }

        var basX = baseline
        while (true) {
            var dy = 1
            while (dy <= gapMin) {
                val testY = basX + dy
                if (testY > zoneH - 1 || profil[testY]) break
                dy++
            }
            val suivant = basX + dy
            if (suivant > zoneH - 1 || dy > gapMin) break  // écart trop grand ou bord de zone
            basX = suivant
        }

        // Trait touchant le bord de la zone → mesure incomplète
        if (topX == 0 || basX == zoneH - 1) return null

        // Rows are converted back to bitmap coordinates.
        return Pair(topX + yMin, yMin + basX)
    }

    /**
     * Mesure la bande des minuscules x au début d'une ligne.
     *
     * Stratégie :
     *  1. Collecte les [nbMots] premiers mots de la ligne (au lieu de la ligne entière).
     *  2. Extrait les lettres x-like ([MesureCasse.LETTRES_X]).
     *  3. Mesure haut/bas par symbole par scan des pixels (via traitEncre).
     *  4. Retourne les médianes haut/bas + la moyenne des centres X des lettres trouvées.
     *
     * Retourne null si moins de 2 lettres ont pu être mesurées.
     */
    fun bandeXDebut(bitmap: Bitmap, ligne: Text.Line, nbMots: Int = 2): BandeX? {
        val symboles = ligne.elements.take(nbMots).flatMap { it.symbols }
        val lettresX = symboles.filter { sym -> sym.text.length == 1 && sym.text[0] in LETTRES_X }
        // Collecter les traits d'encre et centres X des lettres mesurables
        val samples = mutableListOf<Pair<Pair<Int, Int>, Float>>()
        for (s in lettresX) {
            val content = traitEncre(bitmap, s) ?: continue
            samples += Pair(content, s.boundingBox?.exactCenterX() ?: 0f)
        }
        // With exactly two samples the median is the larger top and the larger bottom.
        if (samples.size < 2) return null
        val tops = samples.map { it.first.first.toFloat() }
        val bots = samples.map { it.first.second.toFloat() }
        val xs = samples.map { it.second }
        val hautMedian = mediane(tops) ?: return null
        val basMedian = mediane(bots) ?: return null
        val moyenneX = xs.average().toFloat()
        return BandeX(hautMedian, basMedian, moyenneX)
    }

    /** Bande X : haut et bas médians du trait en pixels, et centre X moyen. */
    data class BandeX(val haut: Float, val bas: Float, val x: Float)

    /**
     * Mesure de la hauteur des minuscules x (hauteur x) pour une ligne via le scan pixel.
     * Appelée depuis [mesurer] quand un bitmap est fourni.
     *
     * @return hauteur en pixels, ou null si moins de [MIN_LETTRES_X] lettres x mesurées
     */
    fun hauteurXEncre(bitmap: Bitmap, ligne: Text.Line): Float? {
        val symboles = ligne.elements.flatMap { it.symbols }
        val lettresX = symboles.filter { sym -> sym.text.length == 1 && sym.text[0] in LETTRES_X }
        val hauteurs = lettresX.mapNotNull { hauteurEncre(bitmap, it) }
        return if (hauteurs.size >= MIN_LETTRES_X) mediane(hauteurs) else null
    }

    /**
     * Repli : hauteur des boîtes englobantes de TOUS les symboles (lettres + chiffres).
     * Tremblant mais évite le null complet. À n'utiliser qu'en dernier recours.
     */
    fun hauteurTous(ligne: Text.Line): Float? {
        val symboles = ligne.elements.flatMap { it.symbols }
        // Unlike hauteurX there is no minimum count, so one symbol is enough.
        val hauteurs = symboles.mapNotNull { it.boundingBox?.height()?.toFloat() }.filter { it > 0f }
        return mediane(hauteurs)
    }

    /**
     * Mesure toutes les lignes [lignesTriees].
     * Pour chaque ligne, le ratio est calculé en divisant la hauteur propre par la
     * médiane des hauteurs des [VOISINES_PAR_COTE] lignes avant et après dans l'ordre.
     *
     * @param bitmap bitmap source pour la mesure par scan des pixels (null = géométrique)
     * @return une [Mesure] par ligne, indexée par [cle] de la ligne.
     */
    fun mesurer(lignesTriees: List<Text.Line>, bitmap: Bitmap? = null): Map<String, Mesure> {
        // Pré-calcul des hauteurs primaires (x-like) et secondaires (tous symboles)
        val primaire = lignesTriees.map { l ->
            if (bitmap != null) hauteurXEncre(bitmap, l) else hauteurX(l)
        }
        val methodePrimaire = if (bitmap != null) "encre" else "x"
        val secondaire = lignesTriees.map { hauteurTous(it) }

        // Hauteurs géométriques (pour le ratio boîtes) — seulement si la mesure primaire est à l'encre
        val geoPropres = if (bitmap != null) lignesTriees.map { hauteurX(it) } else null

        val resultat = HashMap<String, Mesure>()
        val n = lignesTriees.size
        for (i in 0 until n) {
            // ── Fenêtre de lissage : par côté, VOISINES_PAR_COTE voisines ──
            val fenetre = ((i - VOISINES_PAR_COTE).coerceAtLeast(0)..(i + VOISINES_PAR_COTE).coerceAtMost(n - 1))
            // The line itself is excluded, so its own height never pulls its reference; with n = 1
            // no neighbour is left and the result has methode "-".
            val idsFenetre = fenetre.filter { it != i }

            val propreI = primaire[i]
            // Neighbours without a measure are skipped; if none is left, the ratio falls back to
            // the secondary heights.
            val refPrimaire = mediane(idsFenetre.mapNotNull { primaire[it] })

            // Calcul du ratio boîtes : toujours via les mêmes voisins
            val boites = if (geoPropres != null) {
                val propreGeo = geoPropres[i]
                val boitesRef = mediane(idsFenetre.mapNotNull { geoPropres[it] })
                // The box ratio uses the same neighbours as the primary ratio and is only attached
                // when the primary measure succeeds.
                if (propreGeo != null && boitesRef != null && boitesRef > 0f) propreGeo / boitesRef
                else null
            } else null

            val cle = cle(lignesTriees[i])

            // ── Choix du ratio primaire : propreI / ref primaire, avec fallbacks potentiels ──
            val ratio = if (propreI != null && refPrimaire != null && refPrimaire > 0f) {
                // Mesure propre : fenêtre + mesure primaire
                Mesure(ratio = (propreI / refPrimaire), propre = propreI, reference = refPrimaire, methode = methodePrimaire, ratioBoites = boites)
            } else {
                // Fallback secondaire (tous symboles)
                val propreII = secondaire[i]
                // The secondary reference uses the same window and skips neighbours without a
                // measure.
                val refSecondaire = mediane(idsFenetre.mapNotNull { secondaire[it] })
                if (propreII != null && refSecondaire != null && refSecondaire > 0f) {
                    Mesure(ratio = (propreII / refSecondaire), propre = propreII, reference = refSecondaire, methode = "tous")
                } else {
                    // Fallback final : pas de ratio, seulement les hauteurs disponibles
                    Mesure(ratio = null, propre = propreI ?: propreII, reference = refPrimaire ?: refSecondaire, methode = "-")
                }
            }

            resultat[cle] = ratio
        }
        return resultat
    }
}
