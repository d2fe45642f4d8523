package org.belvinex.ocr

import android.graphics.Bitmap
import com.google.mlkit.vision.text.Text

/**
 * Détection du tiret d'intervention en tête de ligne (— ou –) par analyse des
 * pixels : une tache horizontale allongée à gauche du premier mot transcrit.
 *
 * On scanne une bande juste à gauche de la bbox du premier mot, limitée
 * verticalement à la bande d'x de ce mot (plus une marge) et qui suit
 * l'inclinaison de la ligne.
 */
object DetectionTiret {

    /** Profondeur de la zone de recherche en multiples de la hauteur d'x. */
    const val ZONE_XH = 4.0f
    /** Largeur minimale du tiret en hauteur d'x. */
    const val LARGEUR_MIN_XH = 0.5f
    /** Largeur maximale du tiret en hauteur d'x. */
    const val LARGEUR_MAX_XH = 3.0f
    /** Épaisseur maximale du tiret en hauteur d'x. */
    const val EPAISSEUR_MAX_XH = 0.35f
    /** Aspect minimal (largeur/épaisseur) du tiret. */
    const val ALLONGEMENT_MIN = 2.5f
    /** Distance maximale entre le bord droit de la tache et le premier mot, en hauteur d'x. */
    const val ECART_MAX_XH = 2.5f

    private val TIRETS = setOf(
        '-',       // trait d'union
        '\u2010',  // hyphen
        '\u2011',  // non-breaking hyphen
        '\u2013',  // – tiret demi-cadratin
        '\u2014',  // — tiret cadratin
        '\u2212',  // minus sign
        '\u00AC'   // ¬ signe de négation
    )

    data class Tiret(val largeur: Int, val epaisseur: Int, val ecart: Int, val xh: Float) {
        val detail: String get() = "tache ${largeur}x$epaisseur px a $ecart px du mot (xh ${"%.0f".format(xh)} px)"
    }

    /**
     * Cherche un tiret d'intervention à gauche du premier mot de la ligne.
     * @param ligne la Line ML Kit (texte + bounding boxes des éléments)
     * @return le Tiret trouvé, ou null
     */
    fun chercher(bitmap: Bitmap, ligne: Text.Line): Tiret? = chercherDiag(bitmap, ligne).first

    /**
     * Variante diagnostique : en cas d'échec, renvoie aussi un texte qui dit
     * pourquoi (bande d'x introuvable, hauteur d'x trop faible, tache proche
     * d'un tiret mais rejetée).
     */
    fun chercherDiag(bitmap: Bitmap, ligne: Text.Line): Pair<Tiret?, String?> {
        val texte = ligne.text
        // Ligne vide, ou tiret déjà transcrit en tête : rien à chercher.
        if (texte.trimStart().isEmpty() || texte.trimStart()[0] in TIRETS) return null to null
        val premier = ligne.elements.firstOrNull() ?: return null to null
        val bbox = premier.boundingBox ?: return null to null

        // Hauteur d'x du mot : mesurée sur l'encre d'abord, sur la bande à défaut.
        val bandeX = MesureCasse.bandeXDebut(bitmap, ligne)
            ?: return null to "bande de hauteur d'x introuvable"
        val xh = (MesureCasse.hauteurXEncre(bitmap, ligne) ?: (bandeX.bas - bandeX.haut + 1f))
        if (xh < 6f) return null to "hauteur d'x ${"%.0f".format(xh)} px trop faible" // écriture minuscule : résolution insuffisante

        // Inclinaison de la ligne (k_y = hausse en y pour 1 px en x), mesurée
        // par ML Kit : la bande d'x du mot et la zone de recherche la suivent.
        val ligneM = ligne.cornerPoints
        // Slope of the top edge between corner points 0 and 1. It is 0 when corners are missing or
        // the edge is vertical.
        val ky = if (ligneM != null && ligneM.size == 4 && ligneM[1].x != ligneM[0].x)
            (ligneM[1].y - ligneM[0].y).toFloat() / (ligneM[1].x - ligneM[0].x) else 0f
        fun decalage(xx: Float) = ky * (xx - bandeX.x)
        // The band is evaluated one x-height left of the word, where a dash would sit.
        val yx0 = bandeX.haut + decalage(bbox.left - xh)
        val yx1 = bandeX.bas + decalage(bbox.left - xh) // zone verticale du 1er mot
        val marge = xh * 0.6f
        // Stops one pixel short of the word box, so the word's ink never forms a blob. If the word
        // touches the left edge, w < 4 ends the search.
        val xFin = (bbox.left - 1).coerceAtMost(bitmap.width - 1)
        // For example, xh 20 and bbox.left 300 give a zone starting at x = 220.
        val xDebut = (bbox.left - ZONE_XH * xh).toInt().coerceAtLeast(0)
        val yDebut = (yx0 - marge).toInt().coerceAtLeast(0)
        val yFin = (yx1 + marge).toInt().coerceAtMost(bitmap.height - 1)
        val w = xFin - xDebut + 1
        val h = yFin - yDebut + 1
        if (w < 4 || h < 4) return null to null

        // Zone lue plus large (1,5 xh à droite) pour le seuillage ; les taches
        // ne sont cherchées que dans la zone nominale.
        val xFinAnalyse = xFin + (xh * 1.5f).toInt()
        // Never below w, because xFin is at most width - 1. Pixel rows therefore use stride wa
        // while the blob search uses w, so estEncre always reads inside a row.
        val wa = (xFinAnalyse - xDebut + 1).coerceAtMost(bitmap.width - xDebut)

        // Lecture des pixels, luminance et seuil à mi-chemin entre le plus sombre et le plus clair
        val pixels = IntArray(wa * h)
        // getPixels throws when the rectangle leaves the bitmap; that case gives neither a dash
        // nor a diagnostic.
        try {
            bitmap.getPixels(pixels, 0, wa, xDebut, yDebut, wa, h)
        } catch (_: Exception) {
            return null to null
        }
        val gris = IntArray(pixels.size)
        var mn = 255; var mx = 0
        for (i in pixels.indices) {
            val p = pixels[i]
            val luminance = ((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
            if (luminance < mn) mn = luminance
            if (luminance > mx) mx = luminance
            gris[i] = luminance
        }
        if (mx - mn < 40) return null to null // zone uniforme
        // The threshold includes the word's own ink from the wider read zone, so a faint mark
        // still has a dark reference. For example, mn 30 and mx 230 give a threshold of 130.
        val seuil = (mn + mx) / 2
        fun estEncre(x: Int, y: Int) = gris[y * wa + x] < seuil

        // Composantes connexes (4-voisinage) de l'encre : on garde la plus à droite
        data class Tache(val gx: Int, val dx: Int, val hy: Int, val by: Int, val n: Int)
        val visite = BooleanArray(w * h)
        val taches = mutableListOf<Tache>()
        // Each pixel is marked visited when pushed, so it is pushed at most once and w*h slots
        // cannot overflow.
        val pile = IntArray(w * h)
        // Indexes are in the w-wide search grid; estEncre converts them to the wa-wide pixel grid.
        for (depart in 0 until w * h) {
            if (!estEncre(depart % w, depart / w) || visite[depart]) continue
            var sp = 0; pile[sp++] = depart; visite[depart] = true
            var gx = w; var dx = -1; var hy = h; var by = -1; var n = 0
            while (sp > 0) {
                val idx = pile[--sp]; n++
                val x = idx % w; val y = idx / w
                if (x < gx) gx = x; if (x > dx) dx = x
                if (y < hy) hy = y; if (y > by) by = y
                for ((vx, vy) in arrayOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
                    if (vx in 0 until w && vy in 0 until h && !visite[vy * w + vx] && estEncre(vx, vy)) {
                        visite[vy * w + vx] = true; pile[sp++] = vy * w + vx
                    }
                }
            }
            // Une tache collée au bord haut ou bas de la zone appartient à une
            // lettre voisine, pas à un tiret
            if (n >= 3 && hy > 0 && by < h - 1) taches.add(Tache(gx, dx, hy, by, n))
        }
        // The rightmost blob is the one closest to the word.
        val tache = taches.maxByOrNull { it.dx } ?: return null to null

        val largeur = tache.dx - tache.gx + 1
        val epaisseur = tache.by - tache.hy + 1
        // Gap between the blob's right edge and the column just left of the word box; 0 means
        // touching.
        val ecart = w - 1 - tache.dx
        // Position verticale du centre de la tache dans la bande d'x
        // (0 = haut de la bande, 1 = bas)
        val cy = yDebut + (tache.hy + tache.by) / 2f
        val cx = xDebut + (tache.gx + tache.dx) / 2f
        // Divides by the inclusive band height at the blob's x. For example, a band of 100..119
        // with no slope and cy 105 gives (105 - 100) / 20 = 0.25. Admission accepts -0.15..1.0, so
        // a blob slightly above the band still passes.
        val centre = (cy - (bandeX.haut + decalage(cx))) / (bandeX.bas + decalage(cx) - (bandeX.haut + decalage(cx)) + 1)

        val admis = ecart <= xh * ECART_MAX_XH &&
            largeur >= xh * LARGEUR_MIN_XH && largeur <= xh * LARGEUR_MAX_XH &&
            epaisseur <= xh * EPAISSEUR_MAX_XH &&
            largeur >= epaisseur * ALLONGEMENT_MIN &&
            centre >= -0.15f && centre <= 1.0f &&
            tache.n >= largeur * 0.5f * epaisseur // rectangle ~plein : écarte les glyphes percés/ajourés

        // Diagnostic : une tache rejetée qui ressemble encore à un tiret est
        // décrite, avec des bornes plus larges que celles de l'admission.
        val apercuTiret = largeur >= xh * 0.35f && epaisseur <= marge && largeur >= epaisseur * 1.5f
        val tache2Tiret = Tiret(largeur, epaisseur, ecart, xh)
        // The first value is set only when admitted. The second is set only for a rejected blob
        // that still looks like a dash; otherwise both are null.
        return (if (admis) tache2Tiret else null) to
            (if (!admis && apercuTiret) "${tache2Tiret.detail}, centre a ${"%.2f".format(centre)} de la bande x (pente ${"%.3f".format(ky)}), remplissage ${"%.2f".format(tache.n.toFloat() / (largeur * epaisseur))}" else null)
    }

    /** Cherche le tiret pour toutes les lignes d'une page ; retourne cle(ligne) -> Tiret. */
    fun analyser(bitmap: Bitmap, lignes: List<Text.Line>): Map<String, Tiret> = analyserDiag(bitmap, lignes).first

    /** Idem, + diagnostics des lignes où aucun tiret n'a été admis. */
    fun analyserDiag(bitmap: Bitmap, lignes: List<Text.Line>): Pair<Map<String, Tiret>, Map<String, String>> {
        val tirets = HashMap<String, Tiret>()
        val diag = HashMap<String, String>()
        for (ligne in lignes) {
            val (t, d) = chercherDiag(bitmap, ligne)
            // Lines sharing a key overwrite each other; the last one wins.
            if (t != null) tirets[MesureCasse.cle(ligne)] = t else if (d != null) diag[MesureCasse.cle(ligne)] = d
        }
        return tirets to diag
    }

    /**
     * Normalise le tiret du début d'une transcription : un tiret suivi
     * (éventuellement après des blancs) d'une lettre devient le tiret
     * demi-cadratin « – » suivi d'une espace.
     */
    fun normaliserDebut(texte: String): String =
        TIRET_COLLE.replace(texte, "\u2013 ")

    /**
     * The letter is only looked ahead at, so it stays, while any blanks are replaced by one space.
     * For example, "—Oui" becomes "– Oui"; "- 3" is unchanged.
     */
    private val TIRET_COLLE = Regex("^[-\u2010\u2011\u2013\u2014\u2212]\\s*(?=\\p{L})")
}
