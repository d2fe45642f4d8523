/*
 * Judges how a camera frame frames an open book and returns a per-cell map, an outline and a short
 * French message. analyser shrinks the YUV frame to a coarse grid of colors and turns it to
 * display orientation. It takes a paper mask from AplatissementPage, fits a six-vertex outline
 * with contourLivre and ajuster, and classifies each cell. Large connected leak or intrusion zones
 * and image edges touched by the book become the message. dessiner draws a Resultat into a
 * destination rectangle with the three shared Paint objects, and Annonceur holds back messages
 * until they stay unchanged.
 */
package org.belvinex.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.camera.core.ImageProxy
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * «Vérif cadrage» : l'image est réduite en petites cases, chacune classée :
 * - FOND : ni papier, ni dans le contour du livre
 * - LIVRE : du papier dans le contour du livre (ou tout près)
 * - FUITE : du papier clair hors du contour du livre
 * - ENTAILLE : un objet non papier bien à l'intérieur du contour du livre
 */
object DecorCadrage {

    /**
     * l and h are the grid size after rotation; classes holds l×h row-major bytes from FOND to
     * ENTAILLE; contour is null or twelve floats (x, y pairs) in cell units; bords is a bitmask
     * with 1 for left, 2 for right, 4 for top and 8 for bottom; ms is the analysis time.
     */
    class Resultat(
        val l: Int,
        val h: Int,
        val classes: ByteArray,
        val contour: FloatArray?,
        val bords: Int,
        val message: String,
        val bon: Boolean,
        val detail: String,
        val ms: Long
    )

    /** Annonce un message seulement après qu'il est resté le même pendant [stable] ms. */
    class Annonceur(private val stable: Long = 1200L) {
        /**
         * Time at which the current candidate was first proposed.
         */
        private var depuis = 0L
        /**
         * Counts announcements and grows by one each time proposer returns a message;
         * reinitialiser does not reset it.
         */
        var numero = 0
            private set
        private var candidat = ""
        var annonce = ""
            private set

        /**
         * A message must be proposed at least twice to be returned: the first call only starts its
         * timer. For example, with stable 1200, "A" at 0 gives null, "A" at 1300 gives "A", and
         * "A" at 2000 gives null because it is already announced.
         */
        fun proposer(message: String, maintenant: Long = System.currentTimeMillis()): String? {
            if (message != candidat) {
                candidat = message
                depuis = maintenant
                return null
            }
            // Comparing with annonce keeps a message that stays on screen from being announced
            // again and again.
            if (maintenant - depuis >= stable && message != annonce) {
                annonce = message
                numero++
                return message
            }
            return null
        }

        /**
         * Clearing annonce lets the same message be announced again once it has been stable once
         * more.
         */
        fun reinitialiser() {
            candidat = ""
            annonce = ""
            depuis = 0L
        }
    }

    /**
     * Cell count plus sums of cell-center coordinates, so sx/n and sy/n give the zone centroid.
     */
    private class Zone(var n: Int = 0, var sx: Float = 0f, var sy: Float = 0f)

    /**
     * These values also index the letters "FLXE" in profil and pick colors in dessiner, so their
     * order matters.
     */
    const val FOND: Byte = 0
    const val LIVRE: Byte = 1
    const val FUITE: Byte = 2
    const val ENTAILLE: Byte = 3

    /**
     * Shared by every dessiner call and changed in place (color, stroke width) before drawing.
     */
    private val peintureCases = Paint(Paint.FILTER_BITMAP_FLAG)
    private val peintureBord = Paint()
    private val peintureContour = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Reads three planes with chroma at half resolution, as in a 4:2:0 frame. pas gives a grid
     * about 160 cells wide. For example, 640×480 gives pas 4 and a 160×120 grid, and 1920×1080
     * gives pas 12 and a 160×90 grid.
     */
    fun analyser(image: ImageProxy): Resultat? {
        val t0 = System.currentTimeMillis()
        val w = image.width
        val h = image.height
        val pas = max(1, w / 160)
        val l = w / pas
        val hh = h / pas
        // Width drops below 16 cells only for frames narrower than 16 pixels, because wider frames
        // give at least 160 columns; very flat frames can still fail the height test.
        if (l < 16 || hh < 12) return null

        val py = image.planes[0]
        val pu = image.planes[1]
        val pv = image.planes[2]
        val yB = py.buffer
        val uB = pu.buffer
        val vB = pv.buffer
        val yRs = py.rowStride
        val yPs = py.pixelStride
        val uRs = pu.rowStride
        val uPs = pu.pixelStride
        val vRs = pv.rowStride
        val vPs = pv.pixelStride

        // 1) Réduction en cases de pas×pas pixels : la couleur est prise au
        //    pixel le plus lumineux de la case
        var rouge = IntArray(l * hh)
        var vert = IntArray(l * hh)
        var bleu = IntArray(l * hh)
        for (cy in 0 until hh) {
            for (cx in 0 until l) {
                var ym = -1
                var mx = 0
                var my = 0
                for (dy in 0 until pas) {
                    val y = cy * pas + dy
                    for (dx in 0 until pas) {
                        val x = cx * pas + dx
                        val offY = y * yRs + x * yPs
                        // Offsets past the buffer limit are skipped, so a cell may end up with no
                        // luma read at all.
                        if (offY < yB.limit()) {
                            val yv = yB.get(offY).toInt() and 0xFF
                            if (yv > ym) {
                                ym = yv; mx = x; my = y
                            }
                        }
                    }
                }
                // A cell with no readable luma is treated as black.
                val yn = if (ym < 0) 0 else ym
                // Chroma is sampled at half the coordinates of the brightest pixel. Missing chroma
                // counts as neutral 128, giving zero color difference.
                val ux = mx / 2
                val uy = my / 2
                val offU = uy * uRs + ux * uPs
                val cb = (if (offU < uB.limit()) (uB.get(offU).toInt() and 0xFF) else 128) - 128
                val offV = uy * vRs + ux * vPs
                val cr = (if (offV < vB.limit()) (vB.get(offV).toInt() and 0xFF) else 128) - 128
                val i = cy * l + cx
                // Full-range BT.601 YCbCr to RGB, clamped to 0..255.
                rouge[i] = (yn + 1.402f * cr).toInt().coerceIn(0, 255)
                vert[i] = (yn - 0.344f * cb - 0.714f * cr).toInt().coerceIn(0, 255)
                bleu[i] = (yn + 1.772f * cb).toInt().coerceIn(0, 255)
            }
        }

        // 2) Orientation d'affichage
        val rot = ((image.imageInfo.rotationDegrees % 360) + 360) % 360
        var ll = l
        var hhi = hh
        if (rot != 0) {
            rouge = tourner(rouge, l, hh, rot)
            vert = tourner(vert, l, hh, rot)
            bleu = tourner(bleu, l, hh, rot)
            // Only quarter turns swap width and height; 180 keeps the grid size.
            if (rot == 90 || rot == 270) {
                ll = hh
                hhi = l
            }
        }
        // Dilatation (maximum local de rayon 1) de chaque canal
        for (c in arrayOf(rouge, vert, bleu)) maximumLocal(c, ll, hhi, 1)

        // 3) Masque du papier
        val az = AplatissementPage.papierDepuisCanaux(ll, hhi, rouge, vert, bleu, 1, 0.08f)
        val total = ll * hhi
        val classes = ByteArray(total)
        // With no paper found, every cell stays FOND (0), and the message adds the darkness note
        // when the text mentions "sombre".
        val az0 = az.first
            ?: return Resultat(ll, hhi, classes, null, 0,
                "livre non trouvé" + if (az.second.contains("sombre")) ", page trop sombre" else "",
                false, az.second, System.currentTimeMillis() - t0)
        val p = az0.papier

        // 4) Contour du livre (six sommets, voir contourLivre)
        val contour = contourLivre(p, ll, hhi)

        // 5) Classes : FUITE = papier hors du contour, ENTAILLE = non papier
        //    bien à l'intérieur du contour
        var nFuite = 0
        for (yy in 0 until hhi) for (xx in 0 until ll) {
            val i = yy * ll + xx
            val cls = if (contour == null) {
                if (p[i]) LIVRE else FOND
            } else {
                // Tests the cell center, hence the half-cell offset.
                val dedans = dansPolygone(contour, xx + 0.5f, yy + 0.5f)
                // Paper up to 2 cells outside the outline still counts as book. Non-paper counts
                // as ENTAILLE only deeper than 3 cells inside, so a non-paper cell 2.5 cells
                // inside stays FOND.
                val pres = distancePolygone(contour, xx + 0.5f, yy + 0.5f) <= 2f
                if (p[i] && (dedans || pres)) {
                    LIVRE
                } else if (p[i]) {
                    nFuite++
                    FUITE
                } else if (dedans && distancePolygone(contour, xx + 0.5f, yy + 0.5f) > 3f) {
                    ENTAILLE
                } else {
                    FOND
                }
            }
            classes[i] = cls
        }

        // 6) Centre et dimensions du contour (à défaut, de l'image)
        val cx: Float
        val cy: Float
        val lx: Float
        val ly: Float
        // Bounding box of the vertices; max(1f, …) keeps the later division by lx and ly from
        // dividing by zero.
        if (contour != null) {
            var a = Float.MAX_VALUE; var b = -Float.MAX_VALUE
            var c2 = Float.MAX_VALUE; var d = -Float.MAX_VALUE
            var i = 0
            // Steps over x, y pairs, with even indices as x and odd indices as y.
            while (i < contour.size - 1) {
                a = min(a, contour[i]); b = max(b, contour[i])
                c2 = min(c2, contour[i + 1]); d = max(d, contour[i + 1])
                i += 2
            }
            cx = (a + b) / 2f; cy = (c2 + d) / 2f
            lx = max(1f, b - a); ly = max(1f, d - c2)
        } else {
            cx = ll / 2f; cy = hhi / 2f; lx = ll.toFloat(); ly = hhi.toFloat()
        }

        // 7) Direction des zones de fuite et d'entaille assez grandes,
        //    d'après leur centre par rapport au centre du livre
        val dirFuite = LinkedHashSet<String>()
        val dirDoigt = LinkedHashSet<String>()
        val papierSon = LinkedHashSet<String>()  // bords où le papier touche le bord même de l'image
        // Minimum zone sizes are 0.4% and 0.6% of the cells, at least 12 and 15. For 160×120 =
        // 19200 cells that is 76 and 115.
        val mini = listOf(
            Triple(FUITE, dirFuite, max(12, total * 4 / 1000)),
            Triple(ENTAILLE, dirDoigt, max(15, total * 6 / 1000))
        )
        for ((cls, dest, mn) in mini) for (z in zones(classes, ll, hhi, cls)) {
            if (z.n < mn) continue
            // Offsets are scaled by the box size so both axes compare fairly. A leak centroid at x
            // 30, with center 80 and width 100, gives dx −0.5 and "à gauche" if |dy| is smaller.
            val dx = ((z.sx / z.n) - cx) / lx
            val dy = ((z.sy / z.n) - cy) / ly
            // The sets drop duplicate directions and keep the order in which directions were first
            // found.
            dest.add(
                if (cls == ENTAILLE) {
                    if (dx < 0) "page gauche" else "page droite"
                } else if (abs(dx) >= abs(dy)) {
                    if (dx < 0) "à gauche" else "à droite"
                } else {
                    if (dy < 0) "en haut" else "en bas"
                }
            )
        }
        // Bords de l'image touchés par le livre (au moins deux cases)
        var bords = 0
        // An image edge counts when at least two LIVRE cells touch it. Its name is left out of
        // papierSon when a leak already names that side, so one side is not reported twice.
        fun regarderBord(compte: Int, nom: String, bit: Int) {
            if (compte >= 2) {
                bords = bords or bit
                if (!dirFuite.contains(nom)) {
                    papierSon.add(nom)
                }
            }
        }
        // Checks column 0, the last column, row 0 and the last row, in that order.
        regarderBord((0 until hhi).count { classes[it * ll] == LIVRE }, "à gauche", 1)
        regarderBord((0 until hhi).count { classes[it * ll + ll - 1] == LIVRE }, "à droite", 2)
        regarderBord((0 until ll).count { classes[it] == LIVRE }, "en haut", 4)
        regarderBord((0 until ll).count { classes[(hhi - 1) * ll + it] == LIVRE }, "en bas", 8)

        // 8) Phrase et détail
        val phrases = ArrayList<String>()
        // Phrases come in a fixed order (leak, edge, finger), and the message keeps only the first
        // two.
        if (dirFuite.isNotEmpty()) phrases.add("décor clair " + joindre(dirFuite))
        if (papierSon.isNotEmpty()) phrases.add("papier jusqu'au bord " + joindre(papierSon))
        if (dirDoigt.isNotEmpty()) phrases.add("doigt ou ombre sur la " + joindre(dirDoigt))
        val bon = phrases.isEmpty()
        val message = if (bon) "cadrage bon" else phrases.take(2).joinToString(", ")
        // Diagnostic text: the mask text, Lab profiles at 30% and 70% of the width, the number of
        // vertices and the leak cell count.
        val detail = az.second + ", profils " + profil(rouge, vert, bleu, classes, ll, hhi, 0.3f) + " | " +
            profil(rouge, vert, bleu, classes, ll, hhi, 0.7f) + ", contour " +
            (if (contour == null) "introuvable" else "${contour.size / 2} sommets") +
            ", fuite " + nFuite + " cases"
        return Resultat(ll, hhi, classes, contour, bords, message, bon, detail, System.currentTimeMillis() - t0)
    }

    /** Couleurs Lab et classe d'une case sur deux le long d'une colonne (moitié haute). */
    private fun profil(r: IntArray, g: IntArray, b: IntArray, c: ByteArray, l: Int, h: Int, fx: Float): String {
        // Column index clamped into the grid. Every second row of the upper half is listed, with
        // the class letter taken from "FLXE".
        val x = (l * fx).toInt().coerceIn(0, l - 1)
        val sb = StringBuilder("x$x")
        for (y in 0 until h / 2 step 2) {
            val i = y * l + x
            val v = lab(r[i], g[i], b[i])
            sb.append(' ').append(y).append(':')
                .append(String.format("%.0f/%.0f/%.0f", v[0], v[1], v[2]))
                .append("FLXE"[c[i].toInt()])
        }
        return sb.toString()
    }

    /** Conversion sRGB (0..255) vers CIE Lab. */
    private fun lab(r: Int, g: Int, b: Int): FloatArray {
        // sRGB gamma removal: linear below 0.04045, power 2.4 above.
        fun lin(v: Int): Float {
            val c = v / 255f
            if (c <= 0.04045f) return c / 12.92f
            return Math.pow(((c + 0.055f) / 1.055f).toDouble(), 2.4).toFloat()
        }
        // Lab companding; 0.13793103 is 16/116, which makes both branches meet near the threshold.
        fun f(t: Float): Float {
            if (t > 0.008856f) return Math.cbrt(t.toDouble()).toFloat()
            return t * 7.787f + 0.13793103f
        }
        val rl = lin(r)
        val gl = lin(g)
        val bl = lin(b)
        // X and Z are divided by the D65 white point (0.95047, 1.08883); Y needs no division
        // because its white value is 1.
        val fx = f((0.4124f * rl + 0.3576f * gl + 0.1805f * bl) / 0.95047f)
        val fy = f(0.2126f * rl + 0.7152f * gl + 0.0722f * bl)
        return floatArrayOf(
            116f * fy - 16f,
            (fx - fy) * 500f,
            (fy - f((rl * 0.0193f + gl * 0.1192f + bl * 0.9505f) / 1.08883f)) * 200f
        )
    }

    /** « a », « a et b », « a, b et c ». */
    private fun joindre(c: Collection<String>): String {
        // For example, ["à gauche", "en haut", "en bas"] gives "à gauche, en haut et en bas", and
        // an empty set gives an empty string.
        val liste = c.toList()
        if (liste.size <= 1) return liste.joinToString("")
        return liste.dropLast(1).joinToString(", ") + " et " + liste.last()
    }

    /** Rotation d'une grille l×h de 90, 180 ou (autre valeur) 270 degrés. */
    private fun tourner(src: IntArray, l: Int, h: Int, rot: Int): IntArray {
        // For 90 and 270 the output is h cells wide. With l=3 and h=2, cell (0,0) goes at 90 to
        // dst[1], the top-right of the 2-wide grid, so the turn is clockwise.
        val dst = IntArray(src.size)
        for (y in 0 until h) {
            for (x in 0 until l) {
                val v = src[y * l + x]
                when (rot) {
                    90 -> dst[x * h + (h - 1 - y)] = v
                    180 -> dst[(h - 1 - y) * l + (l - 1 - x)] = v
                    else -> dst[(l - 1 - x) * h + y] = v
                }
            }
        }
        return dst
    }

    /** Maximum sur un carré de côté 2·rayon+1, en deux passes (lignes puis colonnes). */
    private fun maximumLocal(c: IntArray, l: Int, h: Int, rayon: Int) {
        // A square maximum splits into a row pass and a column pass. Starting at 0 works because
        // channel values are never negative, and the result overwrites c.
        val tmp = IntArray(c.size)
        for (y in 0 until h) {
            val base = y * l
            for (x in 0 until l) {
                var m = 0
                for (d in -rayon..rayon) {
                    val xx = x + d
                    if (xx >= 0 && xx < l) {
                        val v = c[xx + base]
                        if (v > m) m = v
                    }
                }
                tmp[base + x] = m
            }
        }
        for (y in 0 until h) {
            for (x in 0 until l) {
                var m = 0
                for (d in -rayon..rayon) {
                    val yy = y + d
                    if (yy >= 0 && yy < h) {
                        val v = tmp[yy * l + x]
                        if (v > m) m = v
                    }
                }
                c[y * l + x] = m
            }
        }
    }

    /**
     * Contour à six sommets du livre : droites gauche et droite ajustées sur les
     * extrémités de chaque ligne, droites haut et bas ajustées séparément sur
     * chaque moitié de l'image, puis sommets à leurs intersections et au milieu.
     * Null si un ajustement échoue ou si la forme obtenue est invraisemblable.
     */
    private fun contourLivre(p: BooleanArray, l: Int, h: Int): FloatArray? {
        // Per row, records the first paper cell and one past the last, but only for rows with at
        // least 3 paper cells.
        val gauche = FloatArray(h)
        val droite = FloatArray(h)
        val ligneOk = BooleanArray(h)
        for (y in 0 until h) {
            var n = 0
            var premier = -1
            var dernier = -1
            for (x in 0 until l) {
                if (p[y * l + x]) {
                    if (premier < 0) premier = x
                    n++
                    dernier = x
                }
            }
            if (n >= 3) {
                ligneOk[y] = true
                gauche[y] = premier.toFloat()
                droite[y] = dernier + 1f
            }
        }
        val haut = FloatArray(l)
        val bas = FloatArray(l)
        val colonneOk = BooleanArray(l)
        // The same per column for the top and bottom.
        for (x in 0 until l) {
            var premier = -1
            var dernier = -1
            var n = 0
            for (y in 0 until h) {
                if (p[y * l + x]) {
                    if (premier < 0) premier = y
                    n++
                    dernier = y
                }
            }
            if (n >= 3) {
                colonneOk[x] = true
                haut[x] = premier.toFloat()
                bas[x] = dernier + 1f
            }
        }
        val lignes = (0 until h).filter { ligneOk[it] }
        // Top and bottom lines are fitted on each half separately so that a bend at the spine
        // fits; the middle vertices sit at x = l/2.
        val mi = l / 2
        val colonnesG = (0 until mi).filter { colonneOk[it] }
        val colonnesD = (mi until l).filter { colonneOk[it] }

        // Putting y = b0 + b1·x into x = a0 + a1·y gives x·(1 − a1·b1) = a0 + a1·b0; near-parallel
        // lines return null.
        fun croiser(a: Pair<Float, Float>, b: Pair<Float, Float>): Pair<Float, Float>? {
            // a : x = a0 + a1·y ; b : y = b0 + b1·x
            val d = 1f - a.second * b.second
            if (abs(d) < 0.001f) return null
            val x = (a.first + a.second * b.first) / d
            return Pair(x, b.first + b.second * x)
        }

        // Any line with fewer than 6 usable rows or columns makes the whole outline null.
        val droiteG = ajuster(lignes, lignes.map { gauche[it] }) ?: return null
        val droiteD = ajuster(lignes, lignes.map { droite[it] }) ?: return null
        val hautG = ajuster(colonnesG, colonnesG.map { haut[it] }) ?: return null
        val hautD = ajuster(colonnesD, colonnesD.map { haut[it] }) ?: return null
        val basG = ajuster(colonnesG, colonnesG.map { bas[it] }) ?: return null
        val basD = ajuster(colonnesD, colonnesD.map { bas[it] }) ?: return null

        val hg = croiser(droiteG, hautG) ?: return null
        val hd = croiser(droiteD, hautD) ?: return null
        val bd = croiser(droiteD, basD) ?: return null
        val bg = croiser(droiteG, basG) ?: return null

        val largeur = l.toFloat()
        val milieu = largeur / 2f
        // Height of the middle vertex: the mean of both half lines at the center column.
        val yHaut = (hautG.first + hautG.second * milieu + hautD.first + hautD.second * milieu) / 2f
        val yBas = (basG.first + basG.second * milieu + basD.first + basD.second * milieu) / 2f
        // Order: top-left, top-middle, top-right, bottom-right, bottom-middle, bottom-left, so
        // consecutive pairs trace a closed polygon.
        val sommets = floatArrayOf(
            hg.first, hg.second, milieu, yHaut, hd.first, hd.second,
            bd.first, bd.second, milieu, yBas, bg.first, bg.second
        )
        // Clamps the stored vertices to the grid; the checks below use the unclamped
        // intersections.
        for (i in sommets.indices step 2) {
            sommets[i] = sommets[i].coerceIn(0f, largeur)
            sommets[i + 1] = sommets[i + 1].coerceIn(0f, h.toFloat())
        }
        // Requires width of at least 30% at top and bottom, height of at least 25% on both sides,
        // and a center strictly between the side lines. For l=160 that is 48 cells.
        val minL = largeur * 0.3f
        if (hd.first - hg.first < minL || bd.first - bg.first < minL) return null
        val minH = h * 0.25f
        if (bg.second - hg.second < minH || bd.second - hd.second < minH) return null
        if (milieu <= min(hg.first, bg.first)) return null
        if (milieu >= max(hd.first, bd.first)) return null
        return sommets
    }

    /**
     * Droite v = b + a·t ajustée aux moindres carrés en écartant à chaque tour
     * les points trop loin (plus de trois fois l'écart médian). Rend (b, a).
     */
    private fun ajuster(t: List<Int>, v: List<Float>): Pair<Float, Float>? {
        // Needs at least 6 points. It starts from a flat line at the median value.
        if (t.size < 6) return null
        var b = v.sorted()[v.size / 2]
        var a = 0f
        // Six refit rounds. A round with fewer than 6 kept points leaves the line unchanged.
        for (tour in 0 until 6) {
            val residus = t.indices.map { v[it] - (t[it] * a + b) }
            // If the median absolute residual is 2, points beyond 6 are dropped; the 1.5 floor
            // keeps near-perfect fits from rejecting almost everything.
            val seuil = max(1.5f, residus.map { abs(it) }.sorted()[residus.size / 2] * 3f)
            val gardes = t.indices.filter { abs(residus[it]) <= seuil }
            if (gardes.size >= 6) {
                var sxx = 0.0
                var sx = 0.0
                var sy = 0.0
                var sxy = 0.0
                for (i in gardes) {
                    val x = t[i].toDouble()
                    val y = v[i].toDouble()
                    sx += x
                    sy += y
                    sxx += x * x
                    sxy += x * y
                }
                val n = gardes.size.toDouble()
                val det = sxx * n - sx * sx
                // A zero determinant happens when all kept t are equal; the line then becomes flat
                // at their mean.
                if (abs(det) < 1e-9) {
                    b = (sy / n).toFloat()
                    a = 0f
                } else {
                    a = ((sxy * n - sx * sy) / det).toFloat()
                    b = ((sy - a * sx) / n).toFloat()
                }
            }
        }
        return Pair(b, a)
    }

    /** Point dans le polygone (test du rayon horizontal). */
    private fun dansPolygone(p: FloatArray, x: Float, y: Float): Boolean {
        // Even-odd ray test. Edges with both ends on the same side of y are skipped, so there is
        // no division by zero.
        val n = p.size / 2
        var j = n - 1
        var dedans = false
        for (i in 0 until n) {
            val xi = p[i * 2]
            val yi = p[i * 2 + 1]
            val xj = p[j * 2]
            val yj = p[j * 2 + 1]
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                dedans = !dedans
            }
            j = i
        }
        return dedans
    }

    /** Distance du point au côté le plus proche du polygone. */
    private fun distancePolygone(p: FloatArray, x: Float, y: Float): Float {
        // Projects the point onto each segment with t clamped to 0..1; a degenerate segment uses
        // its first endpoint. The square root is taken once, at the end.
        val n = p.size / 2
        var meilleur = Float.MAX_VALUE
        for (i in 0 until n) {
            val j = (i + 1) % n
            val x1 = p[i * 2]
            val y1 = p[i * 2 + 1]
            val x2 = p[j * 2]
            val y2 = p[j * 2 + 1]
            val dx = x2 - x1
            val dy = y2 - y1
            val long2 = dx * dx + dy * dy
            val t = if (long2 < 1e-6f) 0f else (((x - x1) * dx + (y - y1) * dy) / long2).coerceIn(0f, 1f)
            val ex = x1 + dx * t - x
            val ey = y1 + t * dy - y
            meilleur = min(meilleur, ex * ex + ey * ey)
        }
        return sqrt(meilleur)
    }

    /** Zones connexes (4-voisinage) des cases de la classe donnée. */
    private fun zones(c: ByteArray, l: Int, h: Int, classe: Byte): List<Zone> {
        // Breadth-first fill using an array queue. Cells are marked when pushed, so each is queued
        // once and c.size entries are enough.
        val vu = BooleanArray(c.size)
        val file = IntArray(c.size)
        val liste = ArrayList<Zone>()
        for (i in c.indices) {
            if (vu[i] || c[i] != classe) continue
            val zone = Zone()
            vu[i] = true
            file[0] = i
            var fin = 1
            var k = 0
            while (k < fin) {
                val q = file[k]
                k++
                val x = q % l
                val y = q / l
                zone.n = zone.n + 1
                zone.sx = zone.sx + (x + 0.5f)
                zone.sy = zone.sy + (y + 0.5f)
                if (x > 0) {
                    val v = q - 1
                    if (!vu[v] && c[v] == classe) { vu[v] = true; file[fin] = v; fin++ }
                }
                if (x < l - 1) {
                    val v = q + 1
                    if (!vu[v] && c[v] == classe) { vu[v] = true; file[fin] = v; fin++ }
                }
                if (y > 0) {
                    val v = q - l
                    if (!vu[v] && c[v] == classe) { vu[v] = true; file[fin] = v; fin++ }
                }
                if (y < h - 1) {
                    val v = q + l
                    if (!vu[v] && c[v] == classe) { vu[v] = true; file[fin] = v; fin++ }
                }
            }
            liste.add(zone)
        }
        return liste
    }

    fun dessiner(canvas: Canvas, res: Resultat, dest: RectF) {
        // Colors are ARGB: semi-transparent red for leaks, orange for intrusions, faint green for
        // book, and transparent for background.
        val n = res.l * res.h
        val pixels = IntArray(n)
        for (i in 0 until n) {
            val b = res.classes[i]
            pixels[i] = when (b) {
                FUITE -> 0xAAFF2020.toInt()
                ENTAILLE -> 0xAAFF9900.toInt()
                LIVRE -> 0x2800FF00
                else -> 0
            }
        }
        // The small bitmap is stretched onto dest with filtering and freed right after drawing.
        val bitmap = Bitmap.createBitmap(pixels, res.l, res.h, Bitmap.Config.ARGB_8888)
        canvas.drawBitmap(bitmap, null, dest, peintureCases)
        bitmap.recycle()
        if (res.bords != 0) {
            // Edge bands are 2% of the width, at least 6 pixels.
            val e = max(6f, dest.width() * 0.02f)
            peintureBord.color = 0xDDFF2020.toInt()
            if ((res.bords and 1) != 0) canvas.drawRect(dest.left, dest.top, dest.left + e, dest.bottom, peintureBord)
            if ((res.bords and 2) != 0) canvas.drawRect(dest.right - e, dest.top, dest.right, dest.bottom, peintureBord)
            if ((res.bords and 4) != 0) canvas.drawRect(dest.left, dest.top, dest.right, dest.top + e, peintureBord)
            if ((res.bords and 8) != 0) canvas.drawRect(dest.left, dest.bottom - e, dest.right, dest.bottom, peintureBord)
        }
        val contour = res.contour ?: return
        // Scale from grid cells to destination pixels, per axis.
        val sx = dest.width() / res.l
        val sy = dest.height() / res.h
        val path = Path()
        for (i in contour.indices step 2) {
            val x = dest.left + contour[i] * sx
            val y = dest.top + contour[i + 1] * sy
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        peintureContour.strokeWidth = max(3f, dest.width() * 0.006f)
        // Green when the framing is good, yellow otherwise.
        peintureContour.color = if (res.bon) 0xFF00E040.toInt() else 0xFFFFE000.toInt()
        canvas.drawPath(path, peintureContour)
    }
}
