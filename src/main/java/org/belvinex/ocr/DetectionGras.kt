package org.belvinex.ocr

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.text.Text

/**
 * Détection du gras sur les lignes reconnues par ML Kit, à partir de deux
 * signaux mesurés sur le bitmap :
 *   - la DENSITÉ : fraction de pixels sombres dans la boîte d'un mot ;
 *   - l'ÉPAISSEUR des tiges des lettres l, I, T, L, F, E, rapportée à la
 *     médiane de référence.
 */
object DetectionGras {

    private const val HAUTEUR_MIN_EPAISSEUR = 12
    private const val LONGUEUR_MIN_MOT = 4
    private const val LONGUEUR_MIN_REF = 3
    const val MAX_MOTS_BLOC_COURT = 4
    const val MAX_MOTS_TETE = 4
    const val MIN_LETTRES_BLOC_COURT = 3
    const val MIN_MOTS_APRES_TETE = 3
    const val SEUIL_DENS_BLOC = 1.3f
    const val SEUIL_DENS_MIN_AVEC_EPAISSEUR = 1.0f
    const val SEUIL_DENS_TETE = 1.3f
    const val SEUIL_EPAISSEUR = 1.8f
    const val SEUIL_EPAISSEUR_REL = 1.3f

    // Bloc court (ligne seule de son bloc) — 3 conditions sur toute la ligne :
    //   - elle commence par une majuscule
    //   - ≤ 4 mots
    //   - ≥ 3 lettres au total
    // Gras si la densité dépasse 1.3× la médiane de référence, ou si l'épaisseur
    // atteint 1.8× la référence avec une densité d'au moins 1.0×.

    data class Reference(
        val seuilLuminance: Int,           // 70 % de la luminance moyenne au centre des mots
        val densiteMediane: Float,
        val epaisseurMediane: Float?       // médiane des épaisseurs de tiges
    )

    data class Verdict(
        val motsTete: Int,                 // nombre de mots de tête en gras, ou 0
        val blocCourt: Boolean,            // ligne entière en gras (bloc court)
        val detail: String
    ) { val gras: Boolean get() = motsTete > 0 || blocCourt }

    // Lettres dont la présence qualifie un mot pour la mesure de densité.
    private val CALIBRATION = setOf('e', 'a', 'm', 'n', 'o', 'r', 's', 'u')

    // Lettres à tiges servant à mesurer l'épaisseur du trait.
    private val CARACTERES_EPAISSEUR = setOf("l", "I", "T", "L", "F", "E")

    private fun lettres(t: String) = t.count { it.isLetter() }
    private fun calib(t: String) = t.lowercase().any { it in CALIBRATION }

    // ── Calibration globale (mots calibrés du corps de texte) ────────────────
    fun calculerReference(bitmap: Bitmap, lignesCorps: List<Text.Line>): Reference? {
        val mots = lignesCorps.flatMap { it.elements }
            .filter { lettres(it.text) >= 3 && calib(it.text) }
            .mapNotNull { it.boundingBox }
        if (mots.isEmpty()) return null

        // Seuil = 70 % de la luminance moyenne au centre des 100 premiers mots.
        val echantillon = mots.take(100)
        val moySeuil = echantillon.sumOf { b ->
            val c = bitmap.getPixel(b.centerX().coerceIn(0, bitmap.width - 1), b.centerY().coerceIn(0, bitmap.height - 1))
            (((c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114) / 1000).toLong()
        } / echantillon.size.coerceAtLeast(1)
        // Example: a mean centre luminance of 200 gives a dark-pixel threshold of 140.
        val seuilLum = (moySeuil * 0.7f).toInt()

        val densiteMediane = mots
            .map { densite(bitmap, it, seuilLum) }
            .let { mediane(it) } ?: return null
        // A Reference returned from here always has densiteMediane > 0, so the division by it in
        // evaluer stays finite.
        if (densiteMediane <= 0f) return null

        // Épaisseur de référence = médiane des épaisseurs des lettres à tiges
        // de tous les mots du corps.
        val epaisseurMediane = lignesCorps.flatMap { it.elements }
            .flatMap { el -> el.symbols.filter { it.text in CARACTERES_EPAISSEUR } }
            .mapNotNull { it.boundingBox?.let { b -> epaisseurSymbole(bitmap, b) } }
            .let { mediane(it) }
            .let { if (it != null && it > 0f) it else null }

        return Reference(seuilLum, densiteMediane, epaisseurMediane)
    }

    // ── Profil d'épaisseur d'une lettre (symbole) ───────────────────────────
    /**
     * Épaisseur d'une lettre : médiane, sur les rangées contenant de l'encre,
     * du nombre de pixels sombres, rapportée à la hauteur de la boîte.
     * Retourne null si indéterminable.
     */
    private fun epaisseurSymbole(bitmap: Bitmap, box: Rect): Float? {
        val l = box.left
        val t = box.top
        val w = box.width()
        val h = box.height()
        // Boxes under 12 px tall, narrower than 2 px, or reaching outside the bitmap return null
        // instead of being clipped, so getPixels only reads in-bounds rectangles.
        if (h < 12 || w < 2 || l < 0 || t < 0 || l + w > bitmap.width || t + h > bitmap.height) return null
        val pixels = try {
            IntArray(w * h).also { bitmap.getPixels(it, 0, w, l, t, w, h) }
        } catch (e: Exception) { return null }

        val lum = FloatArray(w * h)
        var minL = 255f
        var maxL = 0f
        for (i in pixels.indices) {
            val c = pixels[i]
            val v = ((c shr 16 and 0xFF) * 0.299f + (c shr 8 and 0xFF) * 0.587f + (c and 0xFF) * 0.114f)
            lum[i] = v
            if (v < minL) minL = v
            if (v > maxL) maxL = v
        }
        // With less than 20 levels between darkest and lightest pixel, a midpoint threshold would
        // only split noise.
        if (maxL - minL < 20f) return null   // trop uniforme

        // Seuil à mi-chemin entre la luminance minimale et maximale.
        val seuilEpa = ((minL + maxL) / 2f)

        val largeurs = ArrayList<Int>()
        for (y in 0 until h) {
            var nb = 0
            for (x in 0 until w) if (lum[y * w + x] < seuilEpa) nb++
            if (nb > 0) largeurs.add(nb)
        }
        if (largeurs.isEmpty()) return null
        // For an even count this takes the upper middle value: [2, 3, 5, 6] gives 5.
        val epaisReal = largeurs.sorted()[largeurs.size / 2].toFloat()

        // Dividing by the box height makes thickness independent of glyph size: a median of 6 dark
        // pixels per row in a 30 px tall box gives 0.2.
        return epaisReal / h
    }

    /** Épaisseur de la lettre à tige la plus épaisse du mot
     *  (l/I/T/L/F/E). On garde le max. */
    private fun epaisseurBruteMot(bitmap: Bitmap, mot: Text.Element): Float? =
        mot.symbols
            .filter { it.text in CARACTERES_EPAISSEUR }
            .mapNotNull { sym -> sym.boundingBox?.let { epaisseurSymbole(bitmap, it) } }
            .maxOrNull()

    private fun mediane(v: List<Float>): Float? {
        if (v.isEmpty()) return null
        val s = v.sorted()
        // The two middle values are never averaged: [0.1, 0.2, 0.3, 0.4] gives 0.3. An empty list
        // gives null, never 0.
        return s[s.size / 2]
    }

    private fun formatDecimal(v: Float?): String =
        if (v != null) "%.2f".format(v) else "-"

    // ── Densité = fraction de pixels sombres dans une boîte (sous échantillonnée) ──
    fun densite(bitmap: Bitmap, boite: Rect, seuilLuminance: Int): Float {
        val x0 = boite.left.coerceIn(0, bitmap.width - 1)
        // Coercing to at least x0 + 1 (and y0 + 1 below) keeps one row and column even for empty
        // or off-bitmap boxes.
        val x1 = boite.right.coerceIn(x0 + 1, bitmap.width)
        val y0 = boite.top.coerceIn(0, bitmap.height - 1)
        val y1 = boite.bottom.coerceIn(y0 + 1, bitmap.height)
        var sombres = 0
        var total = 0
        // échantillonnage 1 pixel sur 2
        for (y in y0 until y1 step 2) {
            // Sampling every second pixel on both axes: a 10×8 box gives 5×4 = 20 samples.
            for (x in x0 until x1 step 2) {
                val c = bitmap.getPixel(x, y)
                val lum = ((c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
                if (lum < seuilLuminance) sombres++
                total++
            }
        }
        return if (total > 0) sombres.toFloat() / total.toFloat() else 0f
    }

    // ── méthode MIXTE densité+épaisseur ──────────────────────────────────────
    /**
     * Évalue le gras d'une ligne :
     *   (a) les mots « tête » jusqu'au 1er mot finissant par « . »
     *   (b) une ligne entièrement grasse, seule dans son bloc (densité +
     *       épaisseur)
     */
    fun evaluer(bitmap: Bitmap, ligne: Text.Line, seuleLigneDuBloc: Boolean,
                ref: Reference): Verdict {
        val mots = ligne.elements
        if (mots.isEmpty()) return Verdict(0, false, "")
        // Cache des densités par mot.
        val densCache = HashMap<Text.Element, Float>()
        fun dens(w: Text.Element): Float? {
            // Head words need at least 4 letters, while the reference and the short-block case
            // accept 3.
            if (lettres(w.text) >= 4 && calib(w.text)) {
                val box = w.boundingBox ?: return null
                val d = densCache.getOrPut(w) { densite(bitmap, box, ref.seuilLuminance) }
                // A zero density counts as missing, so it cannot pull down the average or the
                // median.
                return d.takeIf { it > 0f }
            }
            return null
        }
        // Épaisseur du mot rapportée à l'épaisseur de référence (null si indisponible).
        fun ep(w: Text.Element): Float? {
            val medEp = ref.epaisseurMediane ?: return null
            val b = epaisseurBruteMot(bitmap, w) ?: return null
            // Example: a raw thickness of 0.30 against a reference of 0.15 gives ×2.0.
            return b / medEp
        }

        // (a) mots « tête » jusqu'au 1er « . ».
        var tete = ""
        val motsTete: Int
        // indexOfFirst gives -1 when no word ends with ".", which the 0..3 range below rejects.
        val irPoint = mots.indexOfFirst { it.text.endsWith(".") }
        val capt = mots[0].text.firstOrNull { it.isLetterOrDigit() }
        // Tête : « . » dans les 4 premiers mots, ≥3 mots après, premier
        // caractère alphanumérique en majuscule.
        if (irPoint in 0..3 && mots.size - irPoint - 1 >= 3
            && capt?.isUpperCase() == true) {
            val pTete = mots.subList(0, irPoint + 1)   // tête incluant le mot à « . »
            val pRest = mots.subList(irPoint + 1, mots.size)
            val mT = pTete.mapNotNull { dens(it) }
            val mRng = mediane(pRest.mapNotNull { dens(it) })
            val dT = if (mT.isNotEmpty() && mRng != null && mRng > 0f) {
                // Head density is compared with the rest of the same line, not with the global
                // reference.
                mT.average().toFloat() / mRng
            } else null
            val eT = pTete.mapNotNull { ep(it) }.maxOrNull()
            val eRest = mediane(pRest.mapNotNull { ep(it) })
            // eT is already relative to the global reference. rEp also requires the head to be
            // thicker than the rest of this line.
            val rEp = if (eT != null && eRest != null && eRest > 0f) eT / eRest else null
            // Gras confirmé : épaisseur ≥1.8× la référence, sans démenti du
            // rapport relatif à la suite (< 1.3) ni de la densité (< 1.0).
            val grasConfirme = eT != null && eT >= 1.8f
                && (rEp == null || rEp >= 1.3f) && (dT == null || dT >= 1.0f)
            // Example: dT = 1.1 with eT = 2.0 and rEp = 1.4 is bold through the thickness branch
            // alone.
            val demi = (dT != null && dT >= 1.3f) || grasConfirme
            motsTete = if (demi) pTete.size else 0
            val detail = " A[tete=\"${pTete.joinToString(" ") { it.text }.take(30)}\" "
            tete = detail + "dens=${formatDecimal(dT)} ep=x${formatDecimal(eT)} rel=${formatDecimal(rEp)}" +
                   (if (demi) " GRAS" else "") + "]"
        } else {
            motsTete = 0
        }

        // (b) ligne entièrement grasse : seule dans son bloc, début majuscule,
        // ≤4 mots, ≥3 lettres au total.
        var blocCourt = false
        var bInfo = ""
        val capitale = ligne.text.firstOrNull { it.isLetter() }?.isUpperCase() == true
        val seuleLigne = seuleLigneDuBloc && capitale && mots.size <= MAX_MOTS_BLOC_COURT
        if (seuleLigne) {
            val nbLettres = mots.sumOf { lettres(it.text) }
            if (nbLettres >= 3) {
                val denses = mots.filter { lettres(it.text) >= 3 && calib(it.text) }
                    .mapNotNull { w -> w.boundingBox?.let { b -> densite(bitmap, b, ref.seuilLuminance) } }
                    .filter { it > 0f }
                // Unlike the head case, this ratio uses the global median density.
                val rDens = if (denses.isNotEmpty()) denses.average().toFloat() / ref.densiteMediane else null
                val rEp = mots.mapNotNull { ep(it) }.maxOrNull()
                // Gras si densité ≥1.3× seule, ou épaisseur ≥1.8× avec une
                // densité d'au moins 1.0×.
                blocCourt = (rDens != null && rDens >= 1.3f)
                    || (rEp != null && rEp >= 1.8f && rDens != null && rDens >= 1.0f)
                bInfo = " B[dens=${formatDecimal(rDens)} ep=x${formatDecimal(rEp)}" +
                        (if (blocCourt) " GRAS" else "") + "]"
            }
        }

        // A whole-line verdict overrides the head count: whenever blocCourt is true, motsTete is
        // reported as 0, while gras stays true through blocCourt.
        val gras = if (blocCourt) 0 else motsTete
        return Verdict(gras, blocCourt, tete + bInfo)
    }
}
