package org.belvinex.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Extraction de la couverture dans une photo de livre.
 *
 * Détourage automatique : la couverture se distingue de la table par sa
 * couleur, alors on échantillonne le fond autour du livre (la table), on
 * le sépare du livre, et le livre restant est redressé à plat, comme un scan.
 *
 * Jamais de couverture inventée : si le livre ne se détache pas
 * nettement, on le dit (null).
 */
object Couverture {

    private const val TAG = "Couverture"

    /** Plus grand côté de la couverture redressée, en pixels. */
    private const val COTE_MAX = 1600

    /** Largeur de la petite image sur laquelle on cherche le fond. */
    private const val LARGEUR_ANALYSE = 320

    /**
     * Détoure la couverture : renvoie l'image du livre redressée, le fond
     * (la table) ôté, et null si rien de net ne se détache.
     */
    fun detourer(photo: Bitmap): Bitmap? {
        // 1) Fond par couleur médiane de la bordure de l'image, en CIELab
        //    (les couleurs ressemblent à ce qu'elles sont à l'œil).
        val hA = (photo.height * LARGEUR_ANALYSE / photo.width).coerceAtLeast(1)
        val petit = Bitmap.createScaledBitmap(photo, LARGEUR_ANALYSE, hA, true)
        val px = IntArray(LARGEUR_ANALYSE * hA)
        petit.getPixels(px, 0, LARGEUR_ANALYSE, 0, 0, LARGEUR_ANALYSE, hA)
        if (petit !== photo) petit.recycle()

        val labL = FloatArray(px.size)
        val labA = FloatArray(px.size)
        val labB = FloatArray(px.size)
        for (i in px.indices) {
            val lab = lab(
                (px[i] shr 16) and 0xFF,
                (px[i] shr 8) and 0xFF,
                px[i] and 0xFF
            )
            labL[i] = lab[0]; labA[i] = lab[1]; labB[i] = lab[2]
        }

        // Fond = médiane des bordures de l'image (marge de 12 pixels).
        val marge = 12.coerceAtLeast(3)
        val bord = ArrayList<Int>()
        for (y in 0 until hA) for (x in 0 until LARGEUR_ANALYSE) {
            if (x < marge || y < marge || x >= LARGEUR_ANALYSE - marge || y >= hA - marge) {
                bord.add(y * LARGEUR_ANALYSE + x)
            }
        }
        fun mediane(v: FloatArray): Float {
            val s = bord.map { v[it] }.sorted(); return s[s.size / 2]
        }
        val fL = mediane(labL); val fA = mediane(labA); val fB = mediane(labB)

        // Distance au fond ; seuil tiré du 9e décile des écarts de la bordure.
        val d = FloatArray(px.size) { i ->
            val dl = labL[i] - fL; val da = labA[i] - fA; val db = labB[i] - fB
            sqrt(dl * dl + da * da + db * db)
        }
        val ecarts = bord.map { d[it] }.sorted()
        val ecartBord = ecarts[ecarts.size * 9 / 10]
        val seuil = maxOf(14f, ecartBord * 1.4f)

        // 2) Masque « livre » nettoyé (ouverture puis fermeture) : la plus
        //    grande tache est la couverture si son étendue est plausible ;
        //    rien = échec.
        val brut = BooleanArray(px.size) { d[it] > seuil }
        val ouvert = eroder(
            dilater(
                dilater(dilater(eroder(brut, LARGEUR_ANALYSE, hA), LARGEUR_ANALYSE, hA),
                    LARGEUR_ANALYSE, hA), LARGEUR_ANALYSE, hA
            ), LARGEUR_ANALYSE, hA
        )
        val cible = plusGrandeTache(eroder(ouvert, LARGEUR_ANALYSE, hA), LARGEUR_ANALYSE, hA)
        if (cible == null) {
            Log.w(TAG, "aucune tache")
            return null
        }
        val masque = boucherTrous(cible, LARGEUR_ANALYSE, hA)
        val aire = masque.count { it }.toFloat() / px.size

        Log.i(
            TAG, "fond (L, a, b) = (${"%.1f".format(fL)}, ${"%.1f".format(fA)}, ${"%.1f".format(fB)}) écart ${"%.1f".format(ecartBord)}" +
                " seuil ${"%.1f".format(seuil)} aire ${"%.2f".format(aire)}"
        )

        if (aire !in 0.06f..0.92f) return null

        // 3) Les quatre coins du livre (extrêmes de masque en diagonales).
        var iNO = 0; var iSE = 0; var iNE = 0; var iSO = 0
        var nO = Int.MAX_VALUE; var sE = Int.MIN_VALUE
        var nE = Int.MIN_VALUE; var sO = Int.MAX_VALUE
        for (y in 0 until hA) for (x in 0 until LARGEUR_ANALYSE) {
            val i = y * LARGEUR_ANALYSE + x
            if (!masque[i]) continue
            if (x + y < nO) { nO = x + y; iNO = i }
            if (x + y > sE) { sE = x + y; iSE = i }
            if (x - y > nE) { nE = x - y; iNE = i }
            if (x - y < sO) { sO = x - y; iSO = i }
        }
        val echelleAnalyse = photo.width / LARGEUR_ANALYSE.toFloat()
        fun pt(i: Int) = floatArrayOf(
            ((i % LARGEUR_ANALYSE) + 0.5f) * echelleAnalyse,
            ((i / LARGEUR_ANALYSE) + 0.5f) * echelleAnalyse
        )
        // On « élargit » le polygone d'une fraction autour de son centre :
        // l'érosion a mordu sur les bords du vrai livre, mieux vaut garder
        // un peu de table qu'une bordure coupée.
        val coinsBruts = listOf(pt(iNO), pt(iNE), pt(iSE), pt(iSO))
        val cdg = floatArrayOf(
            coinsBruts.sumOf { it[0].toDouble() }.toFloat() / 4,
            coinsBruts.sumOf { it[1].toDouble() }.toFloat() / 4
        )
        val elargiPolygone = 1.03f
        val coins = coinsBruts.map {
            floatArrayOf(
                cdg[0] + (it[0] - cdg[0]) * elargiPolygone,
                cdg[1] + (it[1] - cdg[1]) * elargiPolygone
            )
        }
        val c0 = coins[0]; val c1 = coins[1]; val c2 = coins[2]; val c3 = coins[3]

        fun dist(p: FloatArray, q: FloatArray) = hypot(p[0] - q[0], p[1] - q[1])
        val larg = (dist(c0, c1) + dist(c3, c2)) / 2
        val haut = (dist(c0, c3) + dist(c1, c2)) / 2
        if (larg < 100f || haut < 100f || larg / haut !in 0.3f..3f) {
            Log.w(TAG, "coins improbables : ${larg.toInt()}" + " x " + "${haut.toInt()}")
            return null
        }

        // 4) Le quadrilatère est redressé en rectangle, son plus grand côté
        //    limité à COTE_MAX.
        val echelle = minOf(1f, COTE_MAX.toFloat() / maxOf(larg, haut))
        val largP = (larg * echelle).toInt()
        val hautP = (haut * echelle).toInt()

        // La perspective est résolue à partir des quatre coins.
        val source = floatArrayOf(
            c0[0], c0[1], c1[0], c1[1], c2[0], c2[1], c3[0], c3[1]
        )
        val destination = floatArrayOf(
            0f, 0f, largP.toFloat(), 0f, largP.toFloat(), hautP.toFloat(), 0f, hautP.toFloat()
        )
        val matrice = Matrix()
        if (!matrice.setPolyToPoly(source, 0, destination, 0, 4)) return null

        val sortie = Bitmap.createBitmap(largP, hautP, Bitmap.Config.ARGB_8888)
        Canvas(sortie).drawBitmap(photo, matrice, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

        Log.i(TAG, "couverture $largP" + " x " + hautP)
        return sortie
    }

    /**
     * Lit le titre sur une couverture ainsi détourée.
     *
     * ML Kit Text Recognition (Latin) embarqué : la couverture ne quitte
     * pas l'appareil.
     *
     * @return le titre lu, ou null si le livre ne dit aucun titre — jamais
     *         de titre inventé
     */
    fun lireTitre(couverture: Bitmap): String? {
        val lecteur = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        return try {
            // L'image détourée a ses propres dimensions : pas de rotation à
            // indiquer à ML Kit.
            val resultat = Tasks.await(lecteur.process(InputImage.fromBitmap(couverture, 0)))

            // Les lignes d'au moins deux lettres, de haut en bas ; le titre
            // est cherché autour du plus gros texte.
            val lignes = resultat.textBlocks
                .flatMap { it.lines }
                .filter { it.boundingBox != null && it.text.count(Char::isLetter) >= 2 }
                .sortedBy { it.boundingBox!!.top }
            if (lignes.isEmpty()) return null

            val hauteurPlus = lignes.maxOf { it.boundingBox!!.height() }

            // Ne comptent que les lignes presque aussi grandes que la plus
            // grande ; on part de celle-ci.
            val significatives = lignes.filter { it.boundingBox!!.height() >= hauteurPlus * 0.7f }
            val positionPlus = significatives.indexOfFirst {
                it.boundingBox!!.height() == hauteurPlus
            }

            // Vers le haut puis vers le bas, on garde les lignes voisines tant
            // que l'écart entre deux lignes reste sous 1,25 fois la hauteur
            // du plus gros texte.
            var debut = positionPlus
            while (debut > 0 &&
                (significatives[debut].boundingBox!!.top -
                    significatives[debut - 1].boundingBox!!.bottom) <
                hauteurPlus * 1.25f
            ) debut--
            var fin = positionPlus
            while (fin < significatives.size - 1 &&
                (significatives[fin + 1].boundingBox!!.top -
                    significatives[fin].boundingBox!!.bottom) <
                hauteurPlus * 1.25f
            ) fin++

            // En tête, les lignes qui ressemblent à un nom d'auteur sont écartées.
            while (debut < positionPlus && ressembleAUnAuteur(significatives[debut].text)) {
                debut++
            }

            val titre = significatives.subList(debut, fin + 1)
                .joinToString(" ") { it.text }
                .replace(Regex("\\s+"), " ")
                .trim().trim(*charArrayOf('.', ',', ';', ':', '-', '«', '»', '"')).trim()
            if (titre.isEmpty()) return null

            // Un titre tout en capitales est remis en minuscules, avec une
            // initiale en capitale.
            val lettres = titre.filter(Char::isLetter)
            val titreRendu = if (lettres.length >= 3 && lettres.all(Char::isUpperCase)) {
                titre.lowercase().replaceFirstChar { it.uppercase() }
            } else titre

            // Un titre aberrant (un bandeau entier mal segmenté) est tronqué.
            val titreLimite = if (titreRendu.length > 80) titreRendu.take(80).trim() else titreRendu

            Log.i(TAG, "titre lu : « " + titreLimite + " » sur " + (fin - debut + 1) + " ligne(s), hauteur " + hauteurPlus + " px")
            titreLimite
        } catch (e: Exception) {
            Log.e(TAG, "lecture du titre", e)
            null
        } finally {
            lecteur.close()
        }
    }

    /**
     * Une ligne qui joue au nom d'auteur : deux à quatre mots, chacun avec
     * une majuscule initiale, sans chiffre ni mot de [MOTS_DE_TITRE].
     */
    private fun ressembleAUnAuteur(ligne: String): Boolean {
        val mots = ligne.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (mots.size !in 2..4) return false
        return mots.all { mot ->
            val lettres = mot.trim(*charArrayOf('.', ',', ';', ':', '-', '«', '»', '"'))
            lettres.isNotEmpty() &&
                lettres[0].isUpperCase() &&
                lettres.none(Char::isDigit) &&
                !lettres.lowercase().split(*charArrayOf('-', '\'')).any { it in MOTS_DE_TITRE }
        }
    }

    /** Mots qui empêchent une ligne de passer pour un nom d'auteur. */
    private val MOTS_DE_TITRE = setOf(
        "le", "la", "les", "un", "une", "des",
        "du", "de", "et", "au", "aux", "en", "tome", "livre", "roman", "histoire", "contes", "nouvelles", "mémoires", "chapitre", "édition",
        "collection", "volume", "récit", "poèmes", "lettres", "voyage", "vie", "guerre", "paix", "nuit", "jour"
    )

    /** Range la couverture dans le stockage privé de l'app. */
    @Throws(FileNotFoundException::class)
    fun enregistrer(context: Context, livreId: Int, couverture: Bitmap): String {
        val dossier = File(context.filesDir, "couvertures").apply { mkdirs() }
        val fichier = File(dossier, "livre_${livreId}_${System.currentTimeMillis()}.jpg")
        fichier.outputStream().use { out ->
            couverture.compress(Bitmap.CompressFormat.JPEG, 88, out)
        }
        return fichier.absolutePath
    }

    fun supprimer(chemin: String?) {
        if (chemin != null) {
            try {
                File(chemin).delete()
            } catch (e: Exception) {
                // échec ignoré
            }
        }
    }

    /** Version réduite pour les listes : rapide à décoder, sans charger l'image entière. */
    fun vignette(chemin: String?, hauteur: Int): Bitmap? {
        if (chemin == null || !File(chemin).exists()) return null
        val mesure = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(chemin, mesure)
        var echantillon = 1
        while (mesure.outHeight / (echantillon * 2) >= hauteur) echantillon *= 2
        return BitmapFactory.decodeFile(
            chemin,
            BitmapFactory.Options().apply { inSampleSize = echantillon }
        )
    }

    // --- Morphologie binaire (structuant en croix).

    private fun eroder(m: BooleanArray, l: Int, h: Int): BooleanArray =
        BooleanArray(m.size) { i ->
            val x = i % l; val y = i / l
            m[i] && (x == 0 || m[i - 1]) && (x == l - 1 || m[i + 1]) &&
                (y == 0 || m[i - l]) && (y == h - 1 || m[i + l])
        }

    private fun dilater(m: BooleanArray, l: Int, h: Int): BooleanArray =
        BooleanArray(m.size) { i ->
            val x = i % l; val y = i / l
            m[i] || (x > 0 && m[i - 1]) || (x < l - 1 && m[i + 1]) ||
                (y > 0 && m[i - l]) || (y < h - 1 && m[i + l])
        }

    /** Plus grande composante 4-connexe ; null si le masque est vide. */
    private fun plusGrandeTache(m: BooleanArray, l: Int, h: Int): BooleanArray? {
        val marque = IntArray(m.size)
        var numero = 0
        var meilleur = 0; var taille = 0
        val pile = IntArray(m.size)
        fun pousser(p: Int, n: Int, pile: IntArray, sp: Int): Int {
            if (m[p] && marque[p] == 0) { marque[p] = n; pile[sp] = p; return sp + 1 }
            return sp
        }
        for (graine in m.indices) {
            if (!m[graine] || marque[graine] != 0) continue
            numero++
            var sp = 0
            sp = pousser(graine, numero, pile, sp)
            marque[graine] = numero
            var compte = 0
            while (sp > 0) {
                val p = pile[--sp]
                compte++
                val x = p % l; val y = p / l
                if (x > 0) sp = pousser(p - 1, numero, pile, sp)
                if (x < l - 1) sp = pousser(p + 1, numero, pile, sp)
                if (y > 0) sp = pousser(p - l, numero, pile, sp)
                if (y < h - 1) sp = pousser(p + l, numero, pile, sp)
            }
            if (compte > taille) { taille = compte; meilleur = numero }
        }
        if (meilleur == 0) return null
        return BooleanArray(m.size) { marque[it] == meilleur }
    }

    /** Bouche les trous : n'est fond que le vide relié au bord de l'image. */
    private fun boucherTrous(m: BooleanArray, l: Int, h: Int): BooleanArray {
        val fond = BooleanArray(m.size)
        val pile = IntArray(m.size)
        var sp = 0
        fun pousser(p: Int) { if (!m[p] && !fond[p]) { fond[p] = true; pile[sp++] = p } }
        for (x in 0 until l) { pousser(x); pousser((h - 1) * l + x) }
        for (y in 0 until h) { pousser(y * l); pousser(y * l + l - 1) }
        while (sp > 0) {
            val p = pile[--sp]
            val x = p % l; val y = p / l
            if (x > 0) pousser(p - 1)
            if (x < l - 1) pousser(p + 1)
            if (y > 0) pousser(p - l)
            if (y < h - 1) pousser(p + l)
        }
        return BooleanArray(m.size) { !fond[it] }
    }

    // --- CIELab (D65).

    private fun labLin(c: Int): Float {
        val x = c / 255f
        return if (x <= 0.04045f) x / 12.92f
        else ((x + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    }

    private fun labF(t: Float): Float =
        if (t > 0.008856f) Math.cbrt(t.toDouble()).toFloat() else 7.787f * t + 16 / 116f

    private fun lab(r: Int, g: Int, b: Int): FloatArray {
        val rl = labLin(r); val gl = labLin(g); val bl = labLin(b)
        val x = labF((0.4124f * rl + 0.3576f * gl + 0.1805f * bl) / 0.95047f)
        val y = labF(0.2126f * rl + 0.7152f * gl + 0.0722f * bl)
        val z = labF((0.0193f * rl + 0.1192f * gl + 0.9505f * bl) / 1.08883f)
        return floatArrayOf(116f * y - 16f, 500f * (x - y), 200f * (y - z))
    }
}
