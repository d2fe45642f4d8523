package org.belvinex.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import org.belvinex.db.AppDatabase
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min

object FramingManager {

    private const val HAUTEUR_BANDE_MINIMALE = 0.01f
    private const val OCCLUSION_MIN_SIZE_RATIO = 0.8f
    private const val TAG = "testOCRFramingDetect"
    private const val TOLERANCE_CADRE = 0.06f

    private val gson = Gson()

    /**
     * Cadrage d'un livre : toutes les zones sont exprimées en coordonnées
     * normalisées (0..1) de l'image.
     *
     * [calibrationZoom] : zoom de la caméra au moment où le cadre a été calibré.
     */
    data class FramingConfig(
        // Zone globale de travail (par rapport au cadre de la vue caméra, 0..1)
        var masterCrop: RectF = RectF(0.35f, 0.35f, 0.65f, 0.65f),
        // Position horizontale de la pliure (0..1)
        var foldX: Float = 0.5f,
        // Page gauche
        var pageLeft: RectF = RectF(0.05f, 0.1f, 0.48f, 0.9f),
        // Page droite
        var pageRight: RectF = RectF(0.52f, 0.1f, 0.95f, 0.9f),
        // Titre ou mot en tête
        var header: RectF = RectF(0.1f, 0.02f, 0.9f, 0.08f),
        // Folio gauche (numéro de page)
        var numLeft: RectF = RectF(0.05f, 0.92f, 0.2f, 0.98f),
        // Folio droit (numéro de page)
        var numRight: RectF = RectF(0.8f, 0.92f, 0.95f, 0.98f),
        // Zone hors texte
        var horsTexte: RectF = RectF(0.4f, 0.4f, 0.6f, 0.6f),
        // Angle d'inclinaison du cadre (en degrés) pour réaligner l'image
        var rotationAngle: Float = 0f,
        // Facteur de zoom de la caméra au moment de la calibration
        var calibrationZoom: Float = 1f
    )

    // ==========================================
    // La configuration active du livre en cours
    // ==========================================
    var config by mutableStateOf(FramingConfig())
        /**
         * Every change replaces the whole FramingConfig through copy, so Compose observers see a
         * new value.
         */
        private set

    // ==========================================
    // Persistance : la config est stockée en JSON sur BookEntity et
    // réappliquée via ces deux fonctions.
    // ==========================================
    suspend fun loadConfigForBook(context: Context, bookId: Int) {
        val dao = AppDatabase.getDatabase(context).libraryDao()
        val book = dao.getBookById(bookId)
        // A missing book, null JSON or unreadable JSON all end in default values.
        val loaded = book?.framingConfigJson?.let {
            try {
                gson.fromJson(it, FramingConfig::class.java)
            } catch (e: Exception) {
                // Un cadrage illisible ne bloque pas l'ouverture du livre :
                // on repart sur des valeurs par défaut.
                Log.w("testOCRFramingDetect", "Cadrage sauvegardé illisible pour le livre $bookId, repli sur les valeurs par défaut", e)
                null
            }
        }
        config = loaded ?: FramingConfig()
    }

    suspend fun saveConfigForBook(context: Context, bookId: Int) {
        val dao = AppDatabase.getDatabase(context).libraryDao()
        // An unknown bookId saves nothing and reports nothing.
        val book = dao.getBookById(bookId) ?: return
        dao.updateBook(book.copy(framingConfigJson = gson.toJson(config)))
    }

    // ==========================================
    // ÉTAPE 1 : Définition du cadre principal (Master Crop) par l'utilisateur
    // ==========================================
    fun updateMasterCrop(rect: RectF) {
        config = config.copy(masterCrop = rect)
    }

    // ==========================================
    // Détection automatique du cadre et de l'inclinaison
    // ==========================================
    data class MasterDetection(
        val masterCrop: RectF,
        val rotationAngleDegrees: Float
    )

    /**
     * Détecte le cadre du livre sur [source] : mesure l'inclinaison, transforme
     * le cadre par la rotation inverse si elle est notable, puis ajoute une
     * marge de [marginFraction] autour du cadre détecté.
     *
     * [referenceMaster] : cadre du calibrage validé (coordonnées relatives au
     * cadre de la vue). S'il est fourni, une détection nettement plus étroite
     * ou plus basse (main/doigt posé sur le livre), ou dont un bord s'écarte
     * trop du calibrage, est rejetée.
     *
     * Retourne null si la détection échoue ou est jugée suspecte.
     */
    fun detectMasterCropFromBitmap(
        source: Bitmap,
        lightnessThreshold: Int? = null,
        minLightFraction: Float = 0.12f,
        marginFraction: Float = 0.06f,
        referenceMaster: RectF? = null
    ): MasterDetection? {
        val pass1 = detectBookBounds(source, lightnessThreshold, minLightFraction) ?: return null

        // On ne transforme le cadre par la rotation que si l'inclinaison
        // mesurée atteint 0.3°.
        var pass2 = pass1

        val tilt = computeTiltAngle(pass1.luminances, pass1.w, pass1.h, pass1.left, pass1.top, pass1.right, pass1.bottom, pass1.threshold)
        /**
         * Below 0.3°, pass1 is used as is.
         */
        if (abs(tilt) >= 0.3f) {
            // On applique la rotation inverse aux coordonnées de la boîte (bounding box)
            // au lieu de tourner le bitmap lui-même.
            Log.d("testOCRFramingDetect", "Inclinaison détectée : ${String.format("%.2f", tilt)}° -> transformation du cadre par la rotation (pas de nouvelle détection)")
            // Only the four corners are rotated, and the pixel data is not re-read. The result is
            // the axis-aligned box around the turned corners, so it is never smaller than pass1 in
            // both directions.
            pass2 = transformBookBoundsForRotation(pass1, tilt)
        }

        /**
         * Sizes are in pixels of the downsampled working image. Example: w = 500, left = 100,
         * right = 400 gives contentW = 0.6.
         */
        val bboxW = pass2.right - pass2.left
        val bboxH = pass2.bottom - pass2.top
        val contentW = bboxW.toFloat() / pass2.w
        val contentH = bboxH.toFloat() / pass2.h
        Log.d("testOCRFramingDetect", "Bbox brute: left=${pass2.left} top=${pass2.top} right=${pass2.right} bottom=${pass2.bottom} -> largeur=${String.format("%.2f", contentW)} hauteur=${String.format("%.2f", contentH)}")

        // Garde-fou sur les petites zones
        if (contentW < 0.1f || contentH < 0.1f) {
            Log.w("testOCRFramingDetect", "Échec : zone détectée trop petite (largeur=${String.format("%.2f", contentW)} hauteur=${String.format("%.2f", contentH)})")
            return null
        }

        // Sans référence, une zone couvrant quasi tout le cadre signale un fond
        // non maîtrisé ou un cadrage trop serré.
        if (referenceMaster == null && contentW > 0.98f && contentH > 0.98f) {
            Log.w("testOCRFramingDetect", "Échec : zone détectée couvre quasi tout le cadre (fond non maîtrisé, ou cadrage si serré qu'aucun fond n'est visible) — ajuster à la main")
            return null
        }

        // --- Garde-fou anti-main (référence de [referenceMaster]) ---
        // Une capture nettement plus étroite ou plus basse que le calibrage
        // validé est suspecte.
        if (referenceMaster != null) {
            val refW = referenceMaster.width()
            val refH = referenceMaster.height()
            // Example: with a reference width of 0.50, any detected content narrower than 0.40 is
            // rejected. contentW is measured before the margin is added.
            if (refW > 0 && contentW < refW * OCCLUSION_MIN_SIZE_RATIO) {
                Log.w("testOCRFramingDetect", "Échec : largeur détectée (${String.format("%.2f", contentW)}) nettement plus étroite que la référence calibrée (${String.format("%.2f", refW)}) — main/doigt probablement posé sur le livre")
                return null
            }

            if (refH > 0 && contentH < refH * OCCLUSION_MIN_SIZE_RATIO) {
                Log.w("testOCRFramingDetect", "Échec : hauteur détectée (${String.format("%.2f", contentH)}) nettement plus basse que la référence calibrée (${String.format("%.2f", refH)}) — main/doigt probablement posé sur le livre")
                return null
            }
        }

        // --- Cadre livre : marge uniforme autour du cadre détecté ---
        val marginX = bboxW * marginFraction
        val marginY = bboxH * marginFraction
        val finalLeft = ((pass2.left - marginX) / pass2.w).coerceIn(0f, 1f)
        val finalTop = ((pass2.top - marginY) / pass2.h).coerceIn(0f, 1f)
        val finalRight = ((pass2.right + marginX) / pass2.w).coerceIn(0f, 1f)
        val finalBottom = ((pass2.bottom + marginY) / pass2.h).coerceIn(0f, 1f)

        // --- Garde-fou par bord : chaque bord détecté doit rester à
        //     TOLERANCE_CADRE près du bord correspondant du calibrage ---
        if (referenceMaster != null) {
            // Edges are compared after the margin and clamping, in the same 0..1 units as
            // referenceMaster. A 0.06 tolerance means 6 % of the frame.
            val refCorners = listOf(
                "gauche" to abs(finalLeft - referenceMaster.left),
                "haut" to abs(finalTop - referenceMaster.top),
                "droite" to abs(finalRight - referenceMaster.right),
                "bas" to abs(finalBottom - referenceMaster.bottom)
            )
            // The list always holds four entries, so maxByOrNull never returns null here.
            val worst = refCorners.maxByOrNull { it.second }!!
            if (worst.second > TOLERANCE_CADRE) {
                Log.w("testOCRFramingDetect", "Échec : cadre détecté ($finalLeft, $finalTop, $finalRight, $finalBottom) hors tolérance vis-à-vis du calibrage (${referenceMaster.left}, ${referenceMaster.top}, ${referenceMaster.right}, ${referenceMaster.bottom}) — bord ${worst.first} décalé de ${String.format("%.3f", worst.second)} (max ${String.format("%.3f", TOLERANCE_CADRE)}). Repli sur le calibrage. Fond trop clair, ou livre déplacé ?")
                return null
            }
            Log.d("testOCRFramingDetect", "Cadre conforme au calibrage (écart max ${String.format("%.3f", worst.second)} sur le bord ${worst.first})")
        }

        Log.i("testOCRFramingDetect", "Détection réussie: rect normalisé = ($finalLeft, $finalTop, $finalRight, $finalBottom), angle=${String.format("%.2f", tilt)}°")
        /**
         * The tilt is returned even when it was below 0.3° and the bounds were not rotated.
         * Callers store it as rotationAngle, and detectTextZones straightens the image by it in
         * every case.
         */
        return MasterDetection(RectF(finalLeft, finalTop, finalRight, finalBottom), tilt)
    }

    /**
     * Bounds are in pixels of the downsampled image. luminances are row-major, with w * h entries.
     */
    private data class BookBounds(val luminances: IntArray, val w: Int, val h: Int, val threshold: Int, val left: Int, val top: Int, val right: Int, val bottom: Int)

    /**
     * Détecte la zone claire du livre par expansion depuis le centre de
     * l'image (sous-échantillonnée à 500 px max). Ne gère pas la rotation.
     */
    private fun detectBookBounds(source: Bitmap, lightnessThreshold: Int?, minLightFraction: Float): BookBounds? {
        if (source.width <= 0 || source.height <= 0) {
            Log.w(TAG, "Bitmap source invalide (${source.width}x${source.height})")
            return null
        }

        // --- Sous-échantillonnage pour la performance (500 px max) ---
        val maxDim = 500
        /**
         * Only downscales, and small bitmaps are used at their own size. Example: 4000×3000 gives
         * scale 0.125 and a 500×375 working image.
         */
        val scale = maxDim.toFloat() / max(source.width, source.height)
        val workBitmap = if (scale < 1f) {
            val nw = (source.width * scale).toInt().coerceAtLeast(1)
            val nh = (source.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(source, nw, nh, true)
        } else source

        val w = workBitmap.width
        val h = workBitmap.height
        val pixelCount = w * h
        val pixels = IntArray(pixelCount)
        workBitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        // Luminance ((299 * r + 587 * g + 114 * b) / 1000)
        val luminances = IntArray(pixelCount)
        var minL = 255
        var maxL = 0
        var sumL = 0L
        val histogram = IntArray(256)
        for (i in 0 until pixelCount) {
            val p = pixels[i]
            // Integer luma with 299/587/114 weights, ignoring alpha. The result stays within
            // 0..255, so it always indexes the 256-bin histogram.
            val l = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
            luminances[i] = l
            histogram[l]++
            if (l < minL) minL = l
            if (l > maxL) maxL = l
            sumL += l
        }
        /**
         * Recycles only the scaled copy, never the caller's bitmap. The luminances were already
         * copied out.
         */
        if (workBitmap != source) workBitmap.recycle()
        val avgL = sumL.toDouble() / pixelCount
        // Seuil : mode manuel si fourni, sinon auto-calculé via Otsu
        val threshold = lightnessThreshold ?: computeOtsuThreshold(histogram, pixelCount)
        Log.d("testOCRFramingDetect", "Analyse ${w}x${h} (source ${source.width}x${source.height}) : luminance min=$minL max=$maxL avg=${String.format("%.1f", avgL)} seuil=$threshold${if (lightnessThreshold == null) " (Otsu auto)" else ""}")

        // Expansion depuis un point de départ central
        val rowLightCount = IntArray(h)
        val colLightCount = IntArray(w)
        for (y in 0 until h) {
            val rowOffset = y * w
            for (x in 0 until w) {
                // Strictly above the threshold counts as bright. This matches the > test in
                // computeTiltAngle.
                if (luminances[rowOffset + x] > threshold) {
                    rowLightCount[y]++
                    colLightCount[x]++
                }
            }
        }

        val rowLightFraction = FloatArray(h) { rowLightCount[it].toFloat() / w }
        val colLightFraction = FloatArray(w) { colLightCount[it].toFloat() / h }

        // Fraction claire minimale (12 % par défaut) pour l'expansion
        val expmMin = minLightFraction
        /**
         * Because the dark-row counter breaks only on the 8th consecutive dark row, each edge can
         * land up to 7 dark rows or columns past the last bright one. For example, a bright row at
         * 120 followed by dark rows 119 down to 112 stops the upward search with top = 113.
         */
        val gapMax = 8 // Tolérer jusqu'à 8 lignes/colonnes sombres consécutives

        // Point de départ : centre géométrique (50%, 50%) de l'image
        val startY = h / 2
        val startX = w / 2

        // Vérifier que le centre fait partie du livre pour garantir une expansion valide
        if (rowLightFraction[startY] < expmMin || colLightFraction[startX] < expmMin) {
            Log.w("testOCRFramingDetect", "Échec : le centre de l'image ne ressemble pas au livre (ligne centrale=${String.format("%.2f", rowLightFraction[startY])}, colonne centrale=${String.format("%.2f", colLightFraction[startX])}) — cadre le livre plus au centre avant de lancer la détection")
            return null
        }

        // Expansion verticale vers le haut et le bas
        var top = startY
        var gapCount = 0
        while (top > 0) {
            if (rowLightFraction[top - 1] < expmMin) {
                gapCount++
                if (gapCount >= gapMax) break
            } else gapCount = 0
            top--
        }

        var bottom = startY
        gapCount = 0
        while (bottom < h - 1) {
            if (rowLightFraction[bottom + 1] < expmMin) {
                gapCount++
                if (gapCount >= gapMax) break
            } else gapCount = 0
            bottom++
        }

        // Expansion horizontale vers la gauche et la droite
        var left = startX
        gapCount = 0
        while (left > 0) {
            if (colLightFraction[left - 1] < expmMin) {
                gapCount++
                if (gapCount >= gapMax) break
            } else gapCount = 0
            left--
        }

        var right = startX
        gapCount = 0
        while (right < w - 1) {
            if (colLightFraction[right + 1] < expmMin) {
                gapCount++
                if (gapCount >= gapMax) break
            } else gapCount = 0
            right++
        }

        Log.d("testOCRFramingDetect", "Expansion depuis le centre ($startX,${startY}) : lignes $top..${bottom}/${h} — colonnes $left..${right}/${w}")

        /**
         * right and bottom are inclusive indices of the last row and column reached.
         */
        return BookBounds(luminances, w, h, threshold, left, top, right, bottom)
    }

    /**
     * Applique la rotation inverse de [angleDegrees] aux 4 coins du rectangle
     * détecté (autour du centre de l'image), et recalcule le rectangle
     * axis-aligned qui contient ces 4 coins tournés. Les luminances et le
     * seuil de [pass1] sont conservés, seules les bornes sont remplacées.
     */
    private fun transformBookBoundsForRotation(pass1: BookBounds, angleDegrees: Float): BookBounds {
        val matrix = Matrix()
        // Rotation inverse de l'angle détecté, autour du centre (w/2, h/2).
        matrix.postRotate(-angleDegrees, pass1.w / 2f, pass1.h / 2f)

        val pts = floatArrayOf(
            pass1.left.toFloat(), pass1.top.toFloat(),
            pass1.right.toFloat(), pass1.top.toFloat(),
            pass1.right.toFloat(), pass1.bottom.toFloat(),
            pass1.left.toFloat(), pass1.bottom.toFloat()
        )
        matrix.mapPoints(pts)

        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (i in 0 until 8 step 2) {
            val px = pts[i]
            val py = pts[i + 1]
            if (px < minX) minX = px
            if (px > maxX) maxX = px
            if (py < minY) minY = py
            if (py > maxY) maxY = py
        }

        // Clamping keeps left/top within 0..size−1 and right/bottom within 1..size, so the box
        // never leaves the working image.
        return pass1.copy(
            left = minX.toInt().coerceIn(0, pass1.w - 1),
            top = minY.toInt().coerceIn(0, pass1.h - 1),
            right = maxX.toInt().coerceIn(1, pass1.w),
            bottom = maxY.toInt().coerceIn(1, pass1.h)
        )
    }

    /**
     * Mesure l'inclinaison du bord haut du livre par régression linéaire des
     * points supérieurs (premier pixel clair, en partant du haut, d'une
     * colonne sur ~40, 5 % de marge retirés de chaque côté). Avec moins de 8
     * points, ou un angle au-delà de ±15°, la fonction rend 0°.
     */
    private fun computeTiltAngle(luminances: IntArray, w: Int, h: Int, left: Int, top: Int, right: Int, bottom: Int, threshold: Int): Float {
        val bboxH = bottom - top
        // The search starts 8 % of the box height above the detected top, so a tilted edge that
        // rises above it is still found. Example: bboxH 300 gives 24 rows above.
        val searchTop = (top - bboxH * 0.08f).toInt().coerceAtLeast(0)
        val searchBottom = bottom

        // At least 1 px is trimmed per side. A box 2 px wide or narrower leaves endX <= startX and
        // returns 0°.
        val xMarginTrim = ((right - left) * 0.05f).toInt().coerceAtLeast(1)
        val startX = left + xMarginTrim
        val endX = right - xMarginTrim
        if (endX <= startX) return 0f

        // About 40 samples across. Example: 300 px wide with 15 px trimmed per side gives a step
        // of 270 / 40 = 6 and 45 sampled columns.
        val stepX = ((endX - startX) / 40).coerceAtLeast(1)
        val topPoints = mutableListOf<Pair<Int, Int>>()
        var x = startX
        while (x < endX) {
            // Only the first bright pixel from the top of each sampled column is kept. A column
            // with none adds no point.
            for (y in searchTop until searchBottom) {
                if (luminances[y * w + x] > threshold) {
                    topPoints.add(x to y)
                    break
                }
            }
            x += stepX
        }

        // Too few edge points returns 0°, so no rotation is applied.
        if (topPoints.size < 8) return 0f

        val initialSlope = fitSlope(topPoints).first
        val initialIntercept = fitSlope(topPoints).second

        // Détection des valeurs aberrantes (outliers) par écart absolu médian (MAD)
        val residuals = topPoints.map { (tx, ty) ->
            val predictedY = initialSlope * tx + initialIntercept
            abs(ty - predictedY)
        }

        val sortedResiduals = residuals.sorted()
        // Takes the upper median for an even count. The floor of 1 pixel keeps thresholdMAD at 3
        // px or more, so near-perfect fits do not discard points one pixel off. For example, a
        // median of 2 px gives a cut-off of 6 px.
        val medianResidual = sortedResiduals[sortedResiduals.size / 2].coerceAtLeast(1.0)
        val thresholdMAD = 3.0 * medianResidual

        // Filtrage des points qui se trouvent trop loin de la ligne médiane
        val reliablePoints = topPoints.filterIndexed { index, _ -> residuals[index] <= thresholdMAD }

        // Ajustement final de la régression linéaire sur les points fiables
        val finalSlope = if (reliablePoints.size >= 6) {
            fitSlope(reliablePoints).first
        } else {
            initialSlope
        }

        // Au-delà de ±15°, l'angle est rejeté
        val angle = Math.toDegrees(atan(finalSlope)).toFloat()
        return if (abs(angle) > 15f) 0f else angle
    }

    /** Régression linéaire au sens des moindres carrés : rend (pente, ordonnée à l'origine). */
    private fun fitSlope(points: List<Pair<Int, Int>>): Pair<Double, Double> {
        val n = points.size.toDouble()
        var sumX = 0.0
        for (p in points) sumX += p.first
        var sumY = 0.0
        for (p in points) sumY += p.second
        var sumXY = 0.0
        for (p in points) sumXY += p.first * p.second.toDouble()
        var sumXX = 0.0
        for (p in points) sumXX += p.first * p.first.toDouble()
        val denom = n * sumXX - sumX * sumX
        // All x equal gives denom 0, so slope 0 and the mean y are returned. An empty list would
        // give NaN, and the shown callers pass 6 or more points.
        if (denom == 0.0) return Pair(0.0, sumY / n)
        val slope = (n * sumXY - sumX * sumY) / denom
        val intercept = (sumY - slope * sumX) / n
        return Pair(slope, intercept)
    }

    /** Seuil Otsu : classe binaire les pixels à partir d'un histogramme de luminance. */
    private fun computeOtsuThreshold(histogram: IntArray, totalPixels: Int): Int {
        // An empty histogram yields this fixed value.
        if (totalPixels <= 0) return 45
        var sum = 0L
        for (t in 0..255) sum += t.toLong() * histogram[t]
        var sumB = 0L
        var weightB = 0L
        var maxVar = -1.0
        var threshold = 0
        // The loop stops once every pixel is in the background class. With a single-valued
        // histogram it breaks before any update, so the threshold stays 0. The strict > below
        // keeps the first of equal maxima.
        for (t in 0..255) {
            weightB += histogram[t]
            if (weightB == 0L) continue
            val weightF = totalPixels - weightB
            if (weightF == 0L) break
            sumB += t.toLong() * histogram[t]
            val meanB = sumB.toDouble() / weightB
            val meanF = (sum - sumB).toDouble() / weightF
            // Between-class variance without dividing by total², which does not change which t
            // wins.
            val varBetween = weightB.toDouble() * weightF * (meanB - meanF) * (meanB - meanF)
            if (varBetween > maxVar) {
                maxVar = varBetween
                threshold = t
            }
        }
        return threshold
    }

    /**
     * Enchaîne [detectMasterCropFromBitmap] et [detectTextZones] en passant le
     * `rotationAngle` détecté entre les deux : [detectTextZones] redresse le
     * bitmap par ce même angle avant de profiler les colonnes/lignes encrées.
     */
    fun detectAndApplyMasterCrop(source: Bitmap, zoomLevel: Float = 1f): Boolean {
        // No referenceMaster is passed, so this calibration path skips the occlusion and per-edge
        // guards. On failure, config is left untouched.
        val detection = detectMasterCropFromBitmap(source) ?: return false
        // config must be updated before detectTextZones, which reads masterCrop and rotationAngle
        // from it.
        config = config.copy(masterCrop = detection.masterCrop, rotationAngle = detection.rotationAngleDegrees, calibrationZoom = zoomLevel)
        detectTextZones(source)
        return true
    }

    /**
     * Recalcule les zones pour la capture courante : détecte le cadre du livre
     * (comparé au calibrage si [applyOcclusionGuard]) et y reprojette chaque
     * zone selon sa position relative dans l'ancien cadre. Retourne null si la
     * détection échoue, l'appelant garde alors le calibrage fixe.
     */
    fun computeDynamicZones(source: Bitmap, applyOcclusionGuard: Boolean = true): FramingConfig? {
        // Zones are mapped through their position inside this old frame. foldX and horsTexte are
        // carried over unchanged, and config itself is never written here.
        val oldMaster = config.masterCrop

        val detection = detectMasterCropFromBitmap(source, referenceMaster = if (applyOcclusionGuard) oldMaster else null) ?: run {
            Log.w("testOCRFramingDetect", "Recadrage dynamique : détection impossible (ou suspecte) sur cette capture -> repli sur le calibrage fixe")
            return null
        }

        return config.copy(
            masterCrop = detection.masterCrop,
            pageLeft = reproject(detection, relativeToMaster(oldMaster, config.pageLeft)),
            pageRight = reproject(detection, relativeToMaster(oldMaster, config.pageRight)),
            header = reproject(detection, relativeToMaster(oldMaster, config.header)),
            numLeft = reproject(detection, relativeToMaster(oldMaster, config.numLeft)),
            numRight = reproject(detection, relativeToMaster(oldMaster, config.numRight)),
            rotationAngle = detection.rotationAngleDegrees
        )
    }

    /**
     * Rapport d'une zone dans [master], en coordonnées 0..1 normalisées à ce
     * cadrage de référence.
     */
    private fun relativeToMaster(master: RectF, rel: RectF): RectF {
        // A zero-width or zero-height master divides by zero. Example: master 0.2..0.8 and zone
        // left 0.35 give 0.25.
        return RectF(
            (rel.left - master.left) / master.width(),
            (rel.top - master.top) / master.height(),
            (rel.right - master.left) / master.width(),
            (rel.bottom - master.top) / master.height()
        )
    }

    /** Remappe une zone au cadre détecté sur la capture courante. */
    private fun reproject(detection: MasterDetection, rel: RectF): RectF {
        // Inverse of relativeToMaster. Example: 0.25 in a master spanning 0.3..0.7 gives 0.4.
        val m = detection.masterCrop
        return RectF(
            m.left + (rel.left * m.width()),
            m.top + (rel.top * m.height()),
            m.left + (rel.right * m.width()),
            m.top + (rel.bottom * m.height())
        )
    }

    /**
     * Signale une occlusion probable (doigt ou main sur la page) avant l'OCR :
     * le cadre détecté sur la capture est nettement plus étroit ou plus bas
     * que [config.masterCrop]. Si la détection échoue, rend `false`.
     */
    fun isProbableOcclusion(source: Bitmap): Boolean {
        // No reference is passed, so only the size ratio below can flag occlusion. Both sizes
        // include the detection margin.
        val detection = detectMasterCropFromBitmap(source) ?: return false

        val w = config.masterCrop.width()
        val h = config.masterCrop.height()
        val dw = detection.masterCrop.width()
        val dh = detection.masterCrop.height()

        val occluded = (w > 0f && dw < w * OCCLUSION_MIN_SIZE_RATIO) || (h > 0f && dh < h * OCCLUSION_MIN_SIZE_RATIO)
        if (occluded) {
            Log.w("testOCRFramingDetect", "Occlusion probable avant OCR : largeur=${String.format("%.2f", dw)} (réf ${String.format("%.2f", w)}) hauteur=${String.format("%.2f", dh)} (réf ${String.format("%.2f", h)})")
        }
        return occluded
    }

    /** Vrai si le cadre ne peut pas être détecté de façon conforme au calibrage. */
    fun isFramingUnreliable(source: Bitmap): Boolean =
        detectMasterCropFromBitmap(source, referenceMaster = config.masterCrop) == null

    /**
     * Détecte les zones de texte (pages, en-tête, folios) dans le cadre
     * principal, sur le bitmap redressé par l'angle de la config. Chaque zone
     * non détectée retombe sur une bande géométrique.
     */
    private fun detectTextZones(source: Bitmap) {
        val rotated = ImageCropper.rotateBitmap(source, -config.rotationAngle)
        // Same 500 px cap as detectBookBounds, so thresholds and pixel sizes behave alike on both
        // passes.
        val scale = 500f / max(rotated.width, rotated.height)
        val workBitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                rotated,
                (rotated.width * scale).toInt().coerceAtLeast(1),
                (rotated.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } else rotated

        val w = workBitmap.width
        val h = workBitmap.height
        val pixelCount = w * h
        val pixels = IntArray(pixelCount)
        workBitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val luminances = IntArray(pixelCount)
        for (i in 0 until pixelCount) {
            val p = pixels[i]
            luminances[i] = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
        }
        if (workBitmap != rotated) workBitmap.recycle()
        // Recycles the rotated bitmap only when it is a different object from source.
        if (rotated != source) rotated.recycle()

        // Zone livre réduite de 8 % de chaque côté pour la recherche des pages
        val master = config.masterCrop
        // Pages are searched inside an inset of 8 % per side. Example: a master 0.5 wide is inset
        // by 0.04 on each side.
        val insetX = master.width() * 0.08f
        val insetY = master.height() * 0.08f
        val innerLeft = (master.left + insetX).coerceIn(0f, 1f)
        val innerTop = (master.top + insetY).coerceIn(0f, 1f)
        val innerRight = (master.right - insetX).coerceIn(0f, 1f)
        val innerBottom = (master.bottom - insetY).coerceIn(0f, 1f)
        val fw = w.toFloat()
        val fh = h.toFloat()
        val pxLeft = (innerLeft * fw).toInt().coerceIn(0, w - 1)
        val pxTop = (innerTop * fh).toInt().coerceIn(0, h - 1)
        // Coercing against pxLeft + 1 and pxTop + 1 keeps every band at least 1 px wide and tall.
        val pxRight = (innerRight * fw).toInt().coerceIn(pxLeft + 1, w)
        val pxBottom = (innerBottom * fh).toInt().coerceIn(pxTop + 1, h)

        val foldPx = (pxLeft + pxRight) / 2
        Log.d(TAG, "Pliure = milieu géométrique de la zone livre : colonne $foldPx")
        // Chaque page est cherchée jusqu'à 15 % au-delà de la pliure
        val overlap = ((pxRight - pxLeft) * 0.15f).toInt().coerceAtLeast(1)
        val leftBlock = detectInkBlock(luminances, w, h, pxLeft, pxTop, (foldPx + overlap).coerceAtMost(pxRight), pxBottom, "page gauche")
        val rightBlock = detectInkBlock(luminances, w, h, (foldPx - overlap).coerceAtLeast(pxLeft), pxTop, pxRight, pxBottom, "page droite")

        val foldX = foldPx / fw
        val gap = master.width() * 0.02f
        var pageLeft = RectF(master.left, master.top, foldX - gap, master.bottom)
        var pageRight = RectF(foldX + gap, master.top, master.right, master.bottom)
        // A detected block replaces the fallback half entirely, so the page hugs the ink plus
        // margin rather than the master.
        if (leftBlock != null) {
            pageLeft = RectF(leftBlock.left / fw, leftBlock.top / fh, leftBlock.right / fw, leftBlock.bottom / fh)
        }
        if (rightBlock != null) {
            pageRight = RectF(rightBlock.left / fw, rightBlock.top / fh, rightBlock.right / fw, rightBlock.bottom / fh)
        }
        if (leftBlock == null) {
            Log.w(TAG, "Zone de texte gauche non détectée, repli sur un partage en pourcentage de la zone actuelle")
        }
        if (rightBlock == null) {
            Log.w(TAG, "Zone de texte droite non détectée, repli sur un partage en pourcentage de la zone actuelle")
        }
        // Splits overlapping pages at the midpoint with gap/2 each side. min/max means this only
        // ever narrows a page. Example: right edge 0.52 and left edge 0.48 with gap 0.01 give
        // 0.495 and 0.505.
        if (pageLeft.right > pageRight.left) {
            val mid = (pageLeft.right + pageRight.left) / 2f
            val halfGap = gap / 2f
            Log.w(TAG, "Chevauchement détecté entre page gauche ($pageLeft) et page droite ($pageRight) -> recadrage réparti au milieu du chevauchement ($mid)")
            pageLeft = RectF(pageLeft.left, pageLeft.top, min(pageLeft.right, mid - halfGap), pageLeft.bottom)
            pageRight = RectF(max(pageRight.left, mid + halfGap), pageRight.top, pageRight.right, pageRight.bottom)
        }
        Log.i(TAG, "Zones de texte : gauche=$pageLeft droite=$pageRight")

        val masterPxLeft = (master.left * fw).toInt().coerceIn(0, w - 1)
        val masterPxTop = (master.top * fh).toInt().coerceIn(0, h - 1)
        val masterPxRight = (master.right * fw).toInt().coerceIn(masterPxLeft + 1, w)
        val masterPxBottom = (master.bottom * fh).toInt().coerceIn(masterPxTop + 1, h)
        val leftPx = PixelRect(
            (pageLeft.left * fw).toInt().coerceIn(0, w - 1),
            (pageLeft.top * fh).toInt().coerceIn(0, h - 1),
            (pageLeft.right * fw).toInt().coerceIn(1, w),
            (pageLeft.bottom * fh).toInt().coerceIn(1, h)
        )
        val rightPx = PixelRect(
            (pageRight.left * fw).toInt().coerceIn(0, w - 1),
            (pageRight.top * fh).toInt().coerceIn(0, h - 1),
            (pageRight.right * fw).toInt().coerceIn(1, w),
            (pageRight.bottom * fh).toInt().coerceIn(1, h)
        )

        // Bandes géométriques de repli : au-dessus des pages et sous chacune d'elles
        var header = RectF(master.left, master.top, master.right, min(pageLeft.top, pageRight.top))
        var numLeft = RectF(pageLeft.left, pageLeft.bottom, pageLeft.left + pageLeft.width() * 0.3f, master.bottom)
        var numRight = RectF(pageRight.right - pageRight.width() * 0.3f, pageRight.bottom, pageRight.right, master.bottom)

        val textTop = min(leftPx.top, rightPx.top)
        // A header search is only tried when more than 4 px separate the master top from the text.
        val headerBlock = if (textTop > masterPxTop + 4) {
            detectInkBlock(
                luminances, w, h, masterPxLeft, masterPxTop, masterPxRight, textTop, "en-tête",
                minBlockWidthFraction = 0.05f, minBlockHeightFraction = 0.15f,
                marginXFraction = 0.1f, marginYFraction = 0.15f
            )
        } else null
        if (headerBlock != null) {
            header = RectF(headerBlock.left / fw, headerBlock.top / fh, headerBlock.right / fw, headerBlock.bottom / fh)
        }
        if (headerBlock == null) {
            Log.w(TAG, "En-tête non détecté, repli sur la bande géométrique")
        }

        // Keeps the folio band at least 4 px wide even when the page starts right of the fold.
        // detectInkBlock rejects anything narrower.
        val numLeftRight = foldPx.coerceAtLeast(leftPx.left + 4)
        val numLeftBlock = if (masterPxBottom > leftPx.bottom + 4) {
            detectInkBlock(
                luminances, w, h, leftPx.left, leftPx.bottom, numLeftRight, masterPxBottom, "folio gauche",
                minBlockWidthFraction = 0.03f, minBlockHeightFraction = 0.3f,
                marginXFraction = 0.15f, marginYFraction = 0.15f
            )
        } else null
        if (numLeftBlock != null) {
            numLeft = RectF(numLeftBlock.left / fw, numLeftBlock.top / fh, numLeftBlock.right / fw, numLeftBlock.bottom / fh)
        }
        if (numLeftBlock == null) {
            Log.w(TAG, "Numéro de page gauche non détecté, repli sur la bande géométrique")
        }

        // Mirror of numLeftRight for the right folio.
        val numRightLeft = foldPx.coerceAtMost(rightPx.right - 4)
        val numRightBlock = if (masterPxBottom > rightPx.bottom + 4) {
            detectInkBlock(
                luminances, w, h, numRightLeft, rightPx.bottom, rightPx.right, masterPxBottom, "folio droit",
                minBlockWidthFraction = 0.03f, minBlockHeightFraction = 0.3f,
                marginXFraction = 0.15f, marginYFraction = 0.15f
            )
        } else null
        if (numRightBlock != null) {
            numRight = RectF(numRightBlock.left / fw, numRightBlock.top / fh, numRightBlock.right / fw, numRightBlock.bottom / fh)
        }
        if (numRightBlock == null) {
            Log.w(TAG, "Numéro de page droite non détecté, repli sur la bande géométrique")
        }
        Log.i(TAG, "En-tête=$header numGauche=$numLeft numDroite=$numRight")

        // A band under 0.01 in height is only logged, and config is still written with it.
        val degenerate = listOf("en-tête" to header, "folio gauche" to numLeft, "folio droit" to numRight)
            .filter { it.second.height() < HAUTEUR_BANDE_MINIMALE }
        if (degenerate.isNotEmpty()) {
            Log.w(TAG, "BANDES DÉGÉNÉRÉES (${degenerate.joinToString { it.first }}) : hauteur quasi nulle. Le livre déborde du cadre — il ne reste pas de place pour le titre ni les folios. Les numéros de page ne pourront PAS être lus sur ce lot. Reculer de 5 à 10 %, puis recalibrer.")
        }

        // masterCrop, rotationAngle and calibrationZoom are left as they were.
        config = config.copy(
            foldX = foldX,
            pageLeft = pageLeft,
            pageRight = pageRight,
            header = header,
            numLeft = numLeft,
            numRight = numRight
        )
    }

    /** Moyenne glissante d'un profil, fenêtre de [windowFraction] de sa longueur. */
    private fun smoothProfile(profile: FloatArray, windowFraction: Float): FloatArray {
        if (profile.isEmpty()) return profile
        // The window is at least 3 values, and edges average over a truncated window. Example: 200
        // values at 0.06 give half = 6 and a 13-value window.
        val half = ((profile.size * windowFraction).toInt() / 2).coerceAtLeast(1)
        return FloatArray(profile.size) { i ->
            val from = (i - half).coerceAtLeast(0)
            val to = (i + half).coerceAtMost(profile.size - 1)
            var sum = 0f
            for (j in from..to) sum += profile[j]
            sum / (to - from + 1)
        }
    }

    /**
     * Cherche un bloc d'encre dans la bande [left, top, right, bottom] : seuil
     * Otsu local, profils d'encre lissés, puis expansion depuis le centre de
     * la bande. Retourne null si le centre est sans encre ou si le bloc est
     * trop petit.
     */
    private fun detectInkBlock(
        luminances: IntArray,
        w: Int,
        h: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        etiquette: String,
        minInkFraction: Float = 0.02f,
        minBlockWidthFraction: Float = 0.25f,
        minBlockHeightFraction: Float = 0.25f,
        marginXFraction: Float = 0.08f,
        marginYFraction: Float = 0.06f,
        rowSmoothFraction: Float = 0.06f,
        colSmoothFraction: Float = 0.03f,
        gapToleranceFraction: Float = 0.05f
    ): PixelRect? {
        // Étend depuis [start] dans le sens [direction] tant que les creux
        // sans encre ne dépassent pas [tolerance] pas consécutifs.
        fun etendre(profile: FloatArray, start: Int, direction: Int, tolerance: Int): Int {
            // Returns the last index that had ink, never a position inside a gap. It stops only
            // after tolerance + 1 consecutive inkless steps, so a run of exactly `tolerance` empty
            // rows is bridged.
            var last = start
            var i = start
            var gap = 0
            while (true) {
                i += direction
                if (i < 0 || i >= profile.size) return last
                if (profile[i] >= minInkFraction) {
                    last = i
                    gap = 0
                } else {
                    gap++
                    if (gap > tolerance) return last
                }
            }
        }

        val bandW = right - left
        val bandH = bottom - top
        // Bands under 4 px in either direction are skipped before any histogram is built.
        if (bandW < 4 || bandH < 4) return null

        val histogram = IntArray(256)
        for (y in top until bottom) {
            val rowOffset = y * w
            for (x in left until right) {
                histogram[luminances[rowOffset + x]]++
            }
        }
        // The threshold is computed per band so a darker or lighter region gets its own cut-off.
        val inkThreshold = computeOtsuThreshold(histogram, bandW * bandH)

        val rowInk = IntArray(bandH)
        val colInk = IntArray(bandW)
        for (y in top until bottom) {
            val rowOffset = y * w
            for (x in left until right) {
                // Strictly below the threshold counts as ink, the opposite of the brightness test
                // used for the book.
                if (luminances[rowOffset + x] < inkThreshold) {
                    rowInk[y - top]++
                    colInk[x - left]++
                }
            }
        }
        val rowProfile = smoothProfile(FloatArray(bandH) { rowInk[it].toFloat() / bandW }, rowSmoothFraction)
        val colProfile = smoothProfile(FloatArray(bandW) { colInk[it].toFloat() / bandH }, colSmoothFraction)

        val centerY = bandH / 2
        val centerX = bandW / 2
        if (rowProfile[centerY] < minInkFraction || colProfile[centerX] < minInkFraction) {
            Log.w(TAG, "[$etiquette] centre de la bande sans encre (ligne=${String.format("%.3f", rowProfile[centerY])} colonne=${String.format("%.3f", colProfile[centerX])}, seuil $minInkFraction) — rien à quoi accrocher l'expansion")
            return null
        }

        // Gap tolerance scales with the band. Example: bandH 200 at 0.05 allows 10 empty rows.
        val rowGap = (bandH * gapToleranceFraction).toInt().coerceAtLeast(1)
        val colGap = (bandW * gapToleranceFraction).toInt().coerceAtLeast(1)
        val blockTop = etendre(rowProfile, centerY, -1, rowGap)
        val blockBottom = etendre(rowProfile, centerY, 1, rowGap)
        val blockLeft = etendre(colProfile, centerX, -1, colGap)
        val blockRight = etendre(colProfile, centerX, 1, colGap)

        // Étendue totale de l'encre présente, pour vérifier que le bloc la couvre
        val firstInkRow = rowProfile.indexOfFirst { it >= minInkFraction }
        val lastInkRow = rowProfile.indexOfLast { it >= minInkFraction }
        val firstInkCol = colProfile.indexOfFirst { it >= minInkFraction }
        val lastInkCol = colProfile.indexOfLast { it >= minInkFraction }
        // complete is only logged and does not affect the result.
        val complete = blockTop == firstInkRow && blockBottom == lastInkRow &&
            blockLeft == firstInkCol && blockRight == lastInkCol
        Log.d(TAG, "[$etiquette] etendue : bloc lignes $blockTop..$blockBottom colonnes $blockLeft..$blockRight | encre presente lignes $firstInkRow..$lastInkRow colonnes $firstInkCol..$lastInkCol (bande ${bandW}x$bandH, tolerance $colGap col / $rowGap lig)${if (complete) " — complet" else " — DU TEXTE RESTE DEHORS, tolerance trop courte"}")

        val blockWidth = (blockRight - blockLeft).toFloat()
        val widthFraction = blockWidth / bandW
        val blockHeight = (blockBottom - blockTop).toFloat()
        val heightFraction = blockHeight / bandH
        // Width and height are last index minus first, so a block one column wide has width 0 and
        // fails any positive minimum.
        if (widthFraction < minBlockWidthFraction || heightFraction < minBlockHeightFraction) {
            Log.w(TAG, "[$etiquette] bloc d'encre rejeté : trop petit (largeur=${String.format("%.2f", widthFraction)} hauteur=${String.format("%.2f", heightFraction)}, minimums $minBlockWidthFraction / $minBlockHeightFraction)")
            return null
        }

        // The margin is at least 1 px and clamped to the band. The result is in working-image
        // pixels, not relative to the band.
        val marginX = (blockWidth * marginXFraction).toInt().coerceAtLeast(1)
        val marginY = (blockHeight * marginYFraction).toInt().coerceAtLeast(1)
        return PixelRect(
            (left + blockLeft - marginX).coerceAtLeast(left),
            (top + blockTop - marginY).coerceAtLeast(top),
            (left + blockRight + marginX).coerceAtMost(right),
            (top + blockBottom + marginY).coerceAtMost(bottom)
        )
    }

    /** Répartit les zones de détail en pourcentages fixes du cadre principal. */
    fun computeDetailsFromMaster() {
        // Fixed split. Each page extends 3 % of the width past the centre, the header takes the
        // top 15 %, and each folio takes 25 % × 12 % of a bottom corner.
        val master = config.masterCrop
        val width = master.width()
        val height = master.height()
        val centerX = master.centerX()
        val topInset = height * 0.03f
        val bottomInset = 0.02f * height
        val foldOverlap = 0.03f * width
        val numHeight = height * 0.12f
        val numWidth = width * 0.25f
        config = config.copy(
            foldX = centerX,
            pageLeft = RectF(master.left, master.top + topInset, centerX + foldOverlap, master.bottom - bottomInset),
            pageRight = RectF(centerX - foldOverlap, master.top + topInset, master.right, master.bottom - bottomInset),
            header = RectF(master.left, master.top, master.right, master.top + 0.15f * height),
            numLeft = RectF(master.left, master.bottom - numHeight, master.left + numWidth, master.bottom),
            numRight = RectF(master.right - numWidth, master.bottom - numHeight, master.right, master.bottom)
        )
    }

    // Fonctions de modification directe
    fun updateFoldX(newFoldX: Float) {
        // Réaligner les bords de pages sur la pliure
        val width = config.masterCrop.width()
        // Only the inner page edges move, to 2 % of the master width on either side of the fold.
        val marge = width * 0.02f
        config = config.copy(
            foldX = newFoldX,
            pageLeft = RectF(config.pageLeft.left, config.pageLeft.top, newFoldX - marge, config.pageLeft.bottom),
            pageRight = RectF(marge + newFoldX, config.pageRight.top, config.pageRight.right, config.pageRight.bottom)
        )
    }

    /**
     * No validation. The rect is stored as given.
     */
    fun updatePageLeft(rect: RectF) { config = config.copy(pageLeft = rect) }
    fun updatePageRight(rect: RectF) { config = config.copy(pageRight = rect) }
    fun updateHeader(rect: RectF) { config = config.copy(header = rect) }
    fun updateNumLeft(rect: RectF) { config = config.copy(numLeft = rect) }
    fun updateNumRight(rect: RectF) { config = config.copy(numRight = rect) }
    fun updateHorsTexte(rect: RectF) { config = config.copy(horsTexte = rect) }

    /**
     * Pixels of the downsampled working image.
     */
    private data class PixelRect(val left: Int, val top: Int, val right: Int, val bottom: Int)
}
