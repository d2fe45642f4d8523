package org.belvinex.ocr

import android.graphics.Bitmap

/**
 * Préparation d'une photo de livre ouvert avant la lecture : le pli est cherché entre les
 * deux pages, puis chaque page est aplatie d'après ses rails (les lignes de texte suivies
 * de bande en bande verticale), pour que ses lignes courbées redeviennent droites.
 */
object BandesAvantOcr {

    /** Réglage papierTransparent : effacement du verso à la présentation (1 = aucun). */
    @Volatile
    var clairPresentation: Float = 1f

    /** Bandes verticales dans lesquelles les lignes d'une page sont repérées. */
    private const val BANDES = 8

    /** Nombre minimal de rails pour aplatir une page. */
    private const val RAILS_MIN = 3

    /** Un rail de texte de [x0] à [x1] (repère de la page), d'ordonnée y = c0 + c1 x + c2 x². */
    class Bande(val x0: Double, val x1: Double, private val c: DoubleArray) {
        fun y(x: Double): Double = c[0] + c[1] * x + c[2] * x * x
    }

    /**
     * Une page aplatie : [bitmap] est lu, [vue] est présentée (ici la même image), [x0] est
     * sa position dans la photo, [rails] le nombre de lignes suivies, [ecartMedian] la courbure
     * médiane corrigée (px) et [ms] la durée de l'aplatissement.
     */
    class Page(val bitmap: Bitmap, val vue: Bitmap, val x0: Int, val rails: Int, val ecartMedian: Double, val ms: Long)

    /** Les deux pages (null si non aplatie), l'abscisse du pli dans la photo et le détail. */
    class Preparation(val gauche: Page?, val droite: Page?, val pli: Float, val detail: String)

    /** Une page présentée et le passage du repère de la page lue à celui de l'image présentée. */
    class Presentation(val bitmap: Bitmap) {
        fun x(page: Page, x: Double, y: Double): Double = x
        fun y(y: Double): Double = y
    }

    /** Ordonnée d'un rail à l'abscisse [s], bornée à son étendue. */
    fun colonneYc(s: Double, b: Bande): Double = b.y(s.coerceIn(b.x0, b.x1))

    /** Cherche le pli et aplatit chaque page de la photo. */
    fun preparer(bitmap: Bitmap): Preparation {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val lum = IntArray(w * h) { luminance(pixels[it]) }
        val seuil = AplatissementPage.otsu(lum).coerceAtMost(200)
        val encre = BooleanArray(w * h) { lum[it] < seuil }
        val parColonne = IntArray(w)
        for (y in 0 until h) for (x in 0 until w) if (encre[y * w + x]) parColonne[x]++
        val pli = trouverPli(parColonne, h)
        val (gauche, dg) = aplatir(pixels, encre, w, h, 0, pli)
        val (droite, dd) = aplatir(pixels, encre, w, h, pli, w)
        return Preparation(gauche, droite, pli.toFloat(), "pli $pli px (seuil encre $seuil) ; gauche $dg ; droite $dd")
    }

    /** L'image présentée d'une page : sa vue, verso effacé selon [clairPresentation]. */
    fun presenter(page: Page): Bitmap {
        val v = page.vue
        val w = v.width
        val h = v.height
        val pixels = IntArray(w * h)
        v.getPixels(pixels, 0, w, 0, 0, w, h)
        if (clairPresentation < 0.999f) {
            val gris = EffacerVerso.gris(IntArray(w * h) { luminance(pixels[it]) }, w, h, clairPresentation)
            for (i in pixels.indices) pixels[i] = -0x1000000 or (gris[i] shl 16) or (gris[i] shl 8) or gris[i]
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Comme [presenter], avec le passage des coordonnées de la page lue à l'image présentée. */
    fun presenterAvecRepere(page: Page): Presentation = Presentation(presenter(page))

    private fun luminance(p: Int) = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000

    /**
     * Le pli : au milieu de la plus large suite de colonnes sans texte (presque sans encre, ou
     * presque toute noire comme l'ombre du pli) entre 30 % et 70 % de la largeur ; à défaut,
     * la colonne la moins encrée de cette zone.
     */
    private fun trouverPli(parColonne: IntArray, h: Int): Int {
        val w = parColonne.size
        val debut = (w * 0.3f).toInt()
        val fin = (w * 0.7f).toInt().coerceAtLeast(debut + 1)
        val vide = { x: Int -> parColonne[x] <= maxOf(1, h / 500) || parColonne[x] >= h * 8 / 10 }
        var meilleurDebut = -1; var meilleureLongueur = 0; var x = debut
        while (x < fin) {
            if (!vide(x)) { x++; continue }
            val d = x
            while (x < fin && vide(x)) x++
            if (x - d > meilleureLongueur) { meilleureLongueur = x - d; meilleurDebut = d }
        }
        if (meilleurDebut >= 0) return meilleurDebut + meilleureLongueur / 2
        return (debut until fin).minByOrNull { parColonne[it] } ?: (w / 2)
    }

    /**
     * Aplatit la page [x0]..[x1] de la photo : les lignes de chaque bande verticale sont
     * reliées en rails, chaque rail est ajusté par une parabole, puis chaque colonne est
     * décalée verticalement pour que les rails deviennent droits, à leur hauteur au centre.
     */
    private fun aplatir(pixels: IntArray, encre: BooleanArray, w: Int, h: Int, x0: Int, x1: Int): Pair<Page?, String> {
        val t0 = System.currentTimeMillis()
        val pw = x1 - x0
        if (pw < BANDES * 4 || h < 16) return null to "page trop etroite"
        val largeurBande = pw / BANDES
        // Lignes de chaque bande : suites de rangées encrées, par leur centre d'encre.
        val points = ArrayList<Triple<Int, Double, Int>>() // (bande, y, hauteur)
        for (s in 0 until BANDES) {
            val xa = x0 + s * largeurBande
            val minimum = maxOf(1, largeurBande / 50)
            var y = 0
            while (y < h) {
                val profil = { yy: Int -> var n = 0; for (xx in xa until xa + largeurBande) if (encre[yy * w + xx]) n++; n }
                if (profil(y) < minimum) { y++; continue }
                var somme = 0.0; var poids = 0.0; val d = y
                while (y < h) { val p = profil(y); if (p < minimum) break; somme += y.toDouble() * p; poids += p; y++ }
                if (y - d >= 3) points.add(Triple(s, somme / poids, y - d))
            }
        }
        if (points.isEmpty()) return null to "aucune ligne"
        val hauteurLigne = points.map { it.third }.sorted()[points.size / 2].toDouble()
        // Rails : chaque ligne d'une bande prolonge le rail le plus proche de la bande d'avant.
        val rails = ArrayList<Pts>()
        for (s in 0 until BANDES) {
            val xc = (s + 0.5f) * largeurBande
            for ((_, y, _) in points.filter { it.first == s }) {
                val rail = rails.filter { s * largeurBande - it.x1 <= 2.5f * largeurBande && it.x1 < xc }
                    .minByOrNull { kotlin.math.abs(it.ys.last() - y) }
                    ?.takeIf { kotlin.math.abs(it.ys.last() - y) < hauteurLigne * 0.6 }
                if (rail != null) { rail.xs.add(xc); rail.ys.add(y.toFloat()); rail.x1 = xc }
                else rails.add(Pts(mutableListOf(xc), mutableListOf(y.toFloat()), xc, xc, y.toFloat()))
            }
        }
        val longs = rails.filter { it.xs.size >= BANDES / 2 }
            .onEach { it.yc = it.ys.average().toFloat() }
            .sortedWith(PtsYcComparator())
        if (longs.size < RAILS_MIN) return null to "${longs.size} rail(s), page non aplatie"
        val centre = pw / 2.0
        val bandes = longs.map { Bande(it.x0.toDouble(), it.x1.toDouble(), parabole(it.xs, it.ys)) }
            .sortedWith(BandeColonneComparator(centre))
        val courbures = bandes.map { b ->
            val ys = (0..10).map { b.y(b.x0 + (b.x1 - b.x0) * it / 10.0) }
            ys.max() - ys.min()
        }.sorted()
        val ecart = courbures[courbures.size / 2]

        // Une page déjà plane (courbure sous le tiers d'une ligne) est gardée telle quelle :
        // la rééchantillonner ne ferait que déformer ses lettres.
        if (ecart < hauteurLigne / 3) {
            val plane = Bitmap.createBitmap(pixels, x0, w, pw, h, Bitmap.Config.ARGB_8888)
            val ms = System.currentTimeMillis() - t0
            return Page(plane, plane, x0, bandes.size, ecart, ms) to "${bandes.size} rails, courbure ${"%.1f".format(ecart)} px, plane, $ms ms"
        }
        // Chaque colonne est relue le long des rails : la rangée Y de la sortie vient de la
        // rangée source interpolée entre les deux rails qui l'encadrent au centre.
        val cibles = bandes.map { colonneYc(centre, it) }
        val sortie = IntArray(pw * h)
        val sources = DoubleArray(bandes.size)
        for (x in 0 until pw) {
            for (i in bandes.indices) sources[i] = colonneYc(x.toDouble(), bandes[i])
            var i = 0
            for (yy in 0 until h) {
                while (i < cibles.size - 1 && yy >= cibles[i + 1]) i++
                val ys = if (cibles.size < 2 || yy < cibles[0]) yy + sources[0] - cibles[0]
                    else if (i >= cibles.size - 1) yy + sources[i] - cibles[i]
                    else sources[i] + (yy - cibles[i]) * (sources[i + 1] - sources[i]) / (cibles[i + 1] - cibles[i]).coerceAtLeast(1e-6)
                val sy = Math.round(ys).toInt()
                sortie[yy * pw + x] = if (sy in 0 until h) pixels[sy * w + x0 + x] else -1
            }
        }
        val page = Bitmap.createBitmap(sortie, pw, h, Bitmap.Config.ARGB_8888)
        val ms = System.currentTimeMillis() - t0
        return Page(page, page, x0, bandes.size, ecart, ms) to "${bandes.size} rails, courbure ${"%.1f".format(ecart)} px, $ms ms"
    }

    /** Parabole des moindres carrés y = c0 + c1 x + c2 x² (une droite, ou une constante, faute de points). */
    private fun parabole(xs: List<Float>, ys: List<Float>): DoubleArray {
        val n = xs.size
        val degre = minOf(2, n - 1)
        val m = Array(degre + 1) { DoubleArray(degre + 2) }
        for (k in 0 until n) {
            val x = xs[k].toDouble(); val y = ys[k].toDouble()
            for (i in 0..degre) {
                for (j in 0..degre) m[i][j] += Math.pow(x, (i + j).toDouble())
                m[i][degre + 1] += y * Math.pow(x, i.toDouble())
            }
        }
        // Élimination de Gauss avec pivot partiel.
        for (c in 0..degre) {
            val p = (c..degre).maxByOrNull { kotlin.math.abs(m[it][c]) }!!
            val t = m[c]; m[c] = m[p]; m[p] = t
            if (kotlin.math.abs(m[c][c]) < 1e-12) return doubleArrayOf(ys.average(), 0.0, 0.0)
            for (r in 0..degre) if (r != c) {
                val f = m[r][c] / m[c][c]
                for (j in c..degre + 1) m[r][j] -= f * m[c][j]
            }
        }
        val coef = DoubleArray(3)
        for (i in 0..degre) coef[i] = m[i][degre + 1] / m[i][i]
        return coef
    }
}
