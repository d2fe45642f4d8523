package org.belvinex.ocr

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.text.Text
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.belvinex.Reglages
import org.belvinex.db.AppDatabase

/**
 * Traitement OCR par lot des captures de pages.
 */
object BatchProcessor {

    private val tag = "BatchProcessor"

    // Sommes de perspective accumulées par livre pendant la session.
    private val sessionPerspectiveParLivre = mutableMapOf<Int, SommePerspective>()

    private class SommePerspective {
        var sumDyDc: Double = 0.0
        var sumDy2: Double = 0.0
        var count: Int = 0
    }

    /**
     * Coefficient de perspective à l'ordonnée donnée, rapporté à la hauteur de l'image
     * (1 sans métadonnées de format).
     */
    private fun processCaptureCoefficient(metadata: PageFormatMetadata?, clean: Ref.ObjectRef<Bitmap>, verticalCaptureCenter: Int):
            Float {
        return if (metadata != null) {
            metadata.coefficientAt(verticalCaptureCenter, clean.element.height)
        } else {
            1.0f
        }
    }

    /**
     * Chooses the title: the OCR title when it is not blank (logging a change from the manual one),
     * otherwise the manual title.
     */
    private fun validateTitle(
        ocrPageTitle: String,
        userLabel: String?,
        scientificPrefix: String?
    ): String {
        val trimmed = ocrPageTitle.trim()
        // Trimming only decides blankness. The OCR title is compared and returned untrimmed.
        return if (trimmed.isNotBlank()) {
            if (userLabel != null && ocrPageTitle != userLabel) {
                Log.i(tag, "Changement de titre détecté ($scientificPrefix) : '$userLabel' -> '$ocrPageTitle'")
            }
            ocrPageTitle
        } else {
            // Blank OCR text with no manual label gives an empty title.
            userLabel ?: ""
        }
    }

    // Detects a truncated folio: the number read is a strict prefix of one of the 4 folios
    // following the last accepted one.
    private fun estFolioTronque(found: Int, expectedFolio: Int?): Boolean {
        if (expectedFolio == null) return false
        val f = found.toString()
        for (k in 1..4) {
            val superset = (expectedFolio + k).toString()
            // Drops a reading that is a strict prefix of one of the next four folios. For example,
            // with 118 last accepted, a reading of 12 is dropped because it begins 120 and is
            // shorter.
            if (f.length < superset.length && superset.startsWith(f)) return true
        }
        return false
    }

    // Candidates within 1..600 that are not a truncated reading of an upcoming folio.
    private fun candidatsDeBase(expectedFolio: Int?, candidates: List<FolioCandidat>): List<FolioCandidat> =
        candidates.filter { it.valeur >= 1 && it.valeur < 601 && !estFolioTronque(it.valeur, expectedFolio) }

    // First candidate whose parity fits the page side and that is close enough to the last accepted folio.
    private fun meilleurCandidatSeul(
        expectedFolio: Int?,
        MAX_FOLIO_JUMP_SAUT: Int,
        list: List<FolioCandidat>,
        pageSide: String
    ): Int? {
        for (candidat in list) {
            // GAUCHE pages take even folios and every other side takes odd ones.
            if (if (pageSide == "GAUCHE") candidat.valeur % 2 == 0 else candidat.valeur % 2 == 1) {
                // The distance check applies only once a folio has been accepted. Until then, the
                // first candidate of the right parity wins.
                if (expectedFolio != null && abs(candidat.valeur - expectedFolio) > MAX_FOLIO_JUMP_SAUT) {
                    Log.w(tag, "Folio ÉCARTÉ (saut invraisemblable) : '${candidat.valeur}' trop loin du dernier folio accepté (${expectedFolio})")
                    continue
                }
                return candidat.valeur
            }
            // Only reached on a parity mismatch, because the jump case continues past it.
            Log.w(tag, "Folio ÉCARTÉ (parité) : '${candidat.valeur}' incompatible avec une page $pageSide")
        }
        return null
    }

    /**
     * Ordonnée du centre d'une ligne OCR : moyenne des y de ses 4 cornerPoints, sinon centre
     * de sa bounding box (0 sans boîte).
     */
    internal fun centreVerticalLigne(l: Text.Line): Float {
        val cp = l.cornerPoints
        // Averages the four corner y values, which follows the line's tilt better than the
        // axis-aligned box.
        if (cp != null && cp.size == 4) return cp.sumOf { it.y }.toFloat() / 4f
        // repli (cornerPoints absent) : le centre de la bounding box.
        return l.boundingBox?.centerY()?.toFloat() ?: 0f
    }

    /**
     * Échantillons de perspective d'un corps de texte : largeur des lignes justifiées (alignées
     * sur les deux bords) et écart entre lignes de corps consécutives, chacun rapporté à sa médiane.
     */
    private fun extraireEchantillonsPerspective(blocsCorps: List<Text.TextBlock>, leftXGauche: Int, leftXDroit: Int, cote0Width: Int, casseCorps: Int): List<PerspectiveSample> {
        // This is 3% of the width with a 3 px floor, so a 1000 px width allows 30 px.
        val seuilX = (cote0Width * 0.03f).toInt().coerceAtLeast(3)  // tolérance d'alignement sur les bords
        val leftXDroitLines = mutableListOf<Pair<Int, Int>>()   // lignes justifiées : (centerY, largeur)
        val racines = mutableListOf<Pair<Int, Int>>()   // lignes consécutives : (centerY moyen, écart entre sommets)
        for (blocCorps in blocsCorps) {
            val lines = blocCorps.lines.filter { it.boundingBox != null }.sortedBy { it.boundingBox!!.top }
            // Hauteur médiane des symboles de chaque ligne (0 sans symbole).
            val bodyStroke = ArrayList<Int>(lines.size)
            for (line in lines) {
                val heights = line.elements.flatMap { it.symbols }.mapNotNull { it.boundingBox }.map { it.height() }.sorted()
                // Upper median of the symbol heights. A line with no symbol boxes gets 0, which
                // estDansLeCorps always rejects.
                bodyStroke += if (heights.isEmpty()) 0 else heights[heights.size / 2]
            }
            for ((i, line) in lines.withIndex()) {
                val rect = line.boundingBox!!
                // The first and last lines of each block are never taken as justified samples.
                val estIsoleeDroite = i in 1..(lines.size - 2) &&
                        abs(rect.left - leftXGauche) <= seuilX && abs(rect.right - leftXDroit) <= seuilX && estDansLeCorps(bodyStroke, casseCorps, TAILLE_LIGNE_TOLERANCE,i)
                if (estIsoleeDroite) leftXDroitLines += rect.centerY() to rect.width()

                // Each line from the second on is paired with the one before it, and both must be
                // body-sized.
                if (i in 1..lines.size - 1 && estDansLeCorps(bodyStroke, casseCorps, TAILLE_LIGNE_TOLERANCE,i) && estDansLeCorps(bodyStroke, casseCorps, TAILLE_LIGNE_TOLERANCE,i-1)) {
                    val (droite, eGauche) = rect to lines[i - 1].boundingBox!!
                    val dist = droite.top - eGauche.top   // écart entre les sommets de deux lignes de corps adjacentes
                    // Pairs whose tops are equal or inverted give no sample.
                    if (dist > 0) racines += (droite.centerY() + eGauche.centerY()) / 2 to dist
                }
            }
        }
        val samples = mutableListOf<PerspectiveSample>()
        // For an even count this takes the upper median, so widths [480, 520] give 520.
        val medianeDistanceLeftXDroit = leftXDroitLines.map { it.second }.sorted().let { if (it.isEmpty()) null else it[it.size / 2] }
        if (medianeDistanceLeftXDroit != null && medianeDistanceLeftXDroit > 0) {
            // Coefficient is width over median. For example, 540 px against a 500 px median gives
            // 1.08.
            for ((centerY, w) in leftXDroitLines) samples += PerspectiveSample(centerY, w.toFloat() / medianeDistanceLeftXDroit)
        }
        val medianeDistanceRacines = racines.map { it.second }.sorted().let { if (it.isEmpty()) null else it[it.size / 2] }
        if (medianeDistanceRacines != null && medianeDistanceRacines > 0) {
            for ((centerY, d) in racines) samples += PerspectiveSample(centerY, d.toFloat() / medianeDistanceRacines)
        }
        return samples
    }

    /** Détecte une ligne de corps.
     *  @param collection      hauteur médiane des symboles de chaque ligne (px)
     *  @param seuil           écart autorisé (0.20 = ±20% autour de casseCorps)
     *  @param indexDeLaLigne  ligne testée
     *  @return false si la hauteur de la ligne ou casseCorps est inconnue
     */
    private fun estDansLeCorps(collection: List<Int>, casseCorps: Int, seuil: Float, indexDeLaLigne: Int): Boolean {
        val xHeight = collection[indexDeLaLigne]
        if (xHeight <= 0 || casseCorps <= 0) return false
        // Bounds are inclusive. With casseCorps 20 and 0.20, heights 16 to 24 pass.
        return xHeight >= casseCorps * (1f - seuil) && xHeight <= casseCorps * (1f + seuil)
    }

    private const val TAILLE_LIGNE_TOLERANCE: Float = 0.20f

    // Vrai si le texte compte au moins 2 lettres, toutes majuscules.
    private fun estToutMajuscules(texte: String): Boolean {
        val lettres = texte.filter { it.isLetter() }
        if (lettres.length < 2) return false
        return lettres.all { it.isUpperCase() }
    }

    /**
     * Ajoute les échantillons d'une page aux sommes de session du livre, l'ordonnée étant
     * mesurée depuis le centre vertical de la photo.
     */
    private fun accumulerEchantillonsPerspective(bookId: Int, echantillons: List<PerspectiveSample>, hauteurPhoto: Int) {
        // Returns without creating a session entry, so an empty page never registers a book.
        if (echantillons.isEmpty() || hauteurPhoto <= 0) return
        val somme = sessionPerspectiveParLivre.getOrPut(bookId) { SommePerspective() }
        val centre = hauteurPhoto / 2f
        for (echantillon in echantillons) {
            // Each sample adds to a least-squares fit through the origin of (coefficient − 1)
            // against dy, so the slope is sumDyDc / sumDy2. For example, y = 1500 on a 2000 px
            // photo gives dy = 500; a coefficient of 1.05 adds 25 to sumDyDc and 250000 to sumDy2.
            val dy = echantillon.y - centre
            somme.sumDyDc += (echantillon.coefficient - 1f) * dy
            val d = dy.toDouble()
            somme.sumDy2 += d * d
            somme.count++
        }
    }

    /**
     * Ajoute les sommes de perspective de la session au modèle enregistré du livre.
     */
    private suspend fun updatePerspectiveCalibration(context: Context, bookId: Int) {
        val somme = sessionPerspectiveParLivre[bookId] ?: return
        if (somme.count == 0) return
        try {
            val db = AppDatabase.getDatabase(context)
            val dao = db.libraryDao()
            val livre = dao.getBookById(bookId) ?: return
            // Missing or unreadable metadata starts from default values.
            val ancien = PageFormatMetadata.fromJson(livre.pageFormatMetadataJson) ?: PageFormatMetadata()
            // Session sums are added to the stored ones, not substituted, so the book's model
            // keeps growing across sessions.
            val fusionne = ancien.copy(
                perspectiveSumDyDc = ancien.perspectiveSumDyDc + somme.sumDyDc,
                perspectiveSumDy2 = ancien.perspectiveSumDy2 + somme.sumDy2,
                perspectiveSamplesUsed = ancien.perspectiveSamplesUsed + somme.count
            )
            val livreMaj = livre.copy(pageFormatMetadataJson = PageFormatMetadata.toJson(fusionne))
            db.libraryDao().updateBook(livreMaj)
            Log.i(tag, "Calibration perspective : +${somme.count} échantillon(s) pour livre $bookId (total ${fusionne.perspectiveSamplesUsed}, pente ${fusionne.perspectiveSlope})")
        } catch (e: Exception) {
            Log.e(tag, "Erreur mise à jour calibration perspective pour livre $bookId", e)
        }
    }

    /**
     * Image passée à l'OCR : niveaux de gris avec le verso effacé selon le réglage
     * papierTransparent. La source est rendue telle quelle si le réglage vaut ~1 ou si
     * l'image dépasse 6 Mpx.
     */
    private fun pourOcr(clichePapier: Bitmap): Bitmap {
        val papierTransparent = Reglages.papierTransparent
        // Set before the early return, so BandesAvantOcr gets the setting even when the source is
        // returned unchanged.
        BandesAvantOcr.clairPresentation = papierTransparent
        val w = clichePapier.width
        val h = clichePapier.height
        // The product is taken as Long so it cannot overflow. Exactly 6_000_000 px, such as
        // 3000x2000, is still processed, which keeps w * h below within Int.
        if (papierTransparent >= 0.999f || w.toLong() * h > 6_000_000L) return clichePapier
        val t0 = System.currentTimeMillis()
        val n = w * h
        val pixels = IntArray(n)
        clichePapier.getPixels(pixels, 0, w, 0, 0, w, h)
        // Luminance (pondération 299/587/114).
        val lum = IntArray(n)
        for (i in 0 until n) {
            val p = pixels[i]
            val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
            // Weights sum to 1000, so white (255,255,255) stays 255.
            lum[i] = (r * 299 + g * 587 + b * 114) / 1000
        }
        // Effacement du verso sur la luminance, puis retour en ARGB gris opaque.
        val nt = EffacerVerso.gris(lum, w, h, papierTransparent)
        for (i in 0 until n) {
            val g = nt[i]
            // -0x1000000 is 0xFF000000, a fully opaque alpha, with the gray copied into R, G and
            // B.
            pixels[i] = -0x1000000 or (g shl 16) or (g shl 8) or g
        }
        val sortie = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        sortie.setPixels(pixels, 0, w, 0, 0, w, h)
        JournalMesures.ligne(tag, "verso efface (seuil ${papierTransparent}) : " +
                "${w}x${h} px - ${System.currentTimeMillis() - t0} ms")
        return sortie
    }

}
