package org.belvinex.camera

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

import androidx.camera.core.ImageProxy

import kotlin.math.sqrt

/**
 * Détecteur de même vue : compare deux images du flux d'analyse par une empreinte de
 * luminance sur une grille de 160x120, filtrée et centrée, puis par une corrélation
 * sur une fenêtre de petits décalages.
 */
object MemeVue {

    private const val COLONNES = 160
    private const val LIGNES = 120

    private const val RAYON_MOYENNE = 2
    private const val R = 2
    // Seuil de similarité au-delà duquel deux vues sont considérées identiques.
    const val SEUIL = 0.85f

    /**
     * Prend l'empreinte d'une image du flux d'analyse, à partir de son plan de luminance.
     *
     * @return la grille filtrée et centrée, ou null en cas d'erreur.
     */
    fun empreinte(image: ImageProxy): FloatArray? {
        return try {
            val plan = image.planes[0]                              // plan de luminance
            // duplicate() gives its own position and limit, so the shared plane buffer is not
            // disturbed.
            val buffer = plan.buffer.duplicate()
            val rowStride = plan.rowStride
            val pixelStride = plan.pixelStride
            val largeur = image.width
            val hauteur = image.height

            // 1. Grille de COLONNES x LIGNES : luminance moyenne de chaque bloc.
            val grille = FloatArray(COLONNES * LIGNES)
            for (lig in 0 until LIGNES) {
                // maxOf keeps at least one row per block when the image is smaller than the grid;
                // e.g. hauteur 480: row 5 covers y 20 to 23.
                val y0 = lig * hauteur / LIGNES
                val y1 = maxOf(y0 + 1, (lig + 1) * hauteur / LIGNES)
                for (col in 0 until COLONNES) {
                    val x0 = col * largeur * 1 / COLONNES
                    val x1 = maxOf(x0 + 1, (col + 1) * largeur * 1 / COLONNES)
                    var somme = 0
                    var nombre = 0
                    for (y in y0 until y1) {
                        for (x in x0 until x1) {
                            val p = y * rowStride + x * pixelStride
                            // Offsets past the limit are skipped; a block with no readable pixel
                            // gets 0.
                            if (p < buffer.limit()) {
                                // Octet non signé, une luminance d'image n'a pas à être signée.
                                somme += buffer.get(p).toInt() and 0xFF
                                nombre++
                            }
                        }
                    }
                    grille[lig * COLONNES + col] = if (nombre > 0) somme.toFloat() / nombre else 0f
                }
            }

            // 2. Soustraction de la moyenne locale carrée de rayon RAYON_MOYENNE (fenêtre tronquée
            //    aux bords), calculée par les sommes préfixes pour un coût indépendant du rayon.
            val prefixe = DoubleArray((LIGNES + 1) * (COLONNES + 1))
            // prefixe has an extra zero row and column, so index (lig+1, col+1) holds the sum of
            // grille over rows 0..lig and columns 0..col.
            for (lig in 0 until LIGNES) {
                var ligneCumul = 0.0
                for (col in 0 until COLONNES) {
                    ligneCumul += grille[lig * COLONNES + col]
                    prefixe[(lig + 1) * (COLONNES + 1) + (col + 1)] =
                        prefixe[lig * (COLONNES + 1) + (col + 1)] + ligneCumul
                }
            }
            val lisse = FloatArray(COLONNES * LIGNES)
            for (lig in 0 until LIGNES) {
                for (col in 0 until COLONNES) {
                    val cm1 = maxOf(0, col - RAYON_MOYENNE)
                    val cp1 = minOf(COLONNES, col + RAYON_MOYENNE + 1)
                    val lm1 = maxOf(0, lig - RAYON_MOYENNE)
                    val lp1 = minOf(LIGNES, lig + RAYON_MOYENNE + 1)
                    val somme = prefixe[lp1 * (COLONNES + 1) + cp1] -
                        prefixe[lm1 * (COLONNES + 1) + cp1] -
                        prefixe[lp1 * (COLONNES + 1) + cm1] +
                        prefixe[lm1 * (COLONNES + 1) + cm1]
                    // Windows are truncated at edges: a corner cell averages 3×3=9 cells instead
                    // of 5×5=25.
                    val surface = (cp1 - cm1) * (lp1 - lm1)
                    lisse[lig * COLONNES + col] = grille[lig * COLONNES + col] - (somme / surface).toFloat()
                }
            }

            // 3. Centrage de chaque ligne sur sa moyenne.
            for (lig in 0 until LIGNES) {
                var somme = 0f
                for (col in 0 until COLONNES) somme += lisse[lig * COLONNES + col]
                val moyenne = somme / COLONNES
                for (col in 0 until COLONNES) lisse[lig * COLONNES + col] -= moyenne
            }
            lisse
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Ressemblance max entre deux empreintes, dans [-1, 1] (1 = identiques).
     *
     * Corrélation de Pearson sur la fenêtre commune, maximale sur les décalages de -R à +R
     * en lignes et en colonnes. Renvoie 0 si les tailles diffèrent.
     */
    fun similarite(a: FloatArray, b: FloatArray): Float {
        if (a.size != b.size) return 0f
        // Stays -1 when every offset window is flat, which is below SEUIL.
        var meilleure = -1f
        for (dy in -R..R) {
            for (dx in -R..R) {
                var sx = 0.0; var sy = 0.0; var sxx = 0.0; var syy = 0.0; var sxy = 0.0
                var n = 0
                var y0 = maxOf(0, -dy)
                // Bounds keep both y and y+dy inside 0..LIGNES-1; e.g. dy=2 pairs rows 0..117 of a
                // with rows 2..119 of b.
                val y1 = minOf(LIGNES, LIGNES - dy)
                var x0 = maxOf(0, -dx)
                val x1 = minOf(COLONNES, COLONNES - dx)
                var y = y0
                while (y < y1) {
                    val base = y * COLONNES
                    val ba = (y + dy) * COLONNES
                    var x = x0
                    while (x < x1) {
                        val xa = a[base + x].toDouble()
                        val xb = b[ba + x + dx].toDouble()
                        sx += xa; sy += xb; sxx += xa * xa; syy += xb * xb; sxy += xa * xb
                        n++
                        x++
                    }
                    y++
                }
                if (n == 0) continue
                val nn = n.toDouble()
                // Single-pass sums: variance and covariance are all scaled by n, which cancels in
                // the ratio.
                val vx = sxx - sx * sx / nn   // variance fois n
                val vy = syy - sy * sy / nn
                val cxy = sxy - sx * sy / nn
                if (vx <= 0.0 || vy <= 0.0) continue   // fenêtre plate
                val pearson = (cxy / sqrt(vx * vy)).toFloat()
                if (pearson > meilleure) meilleure = pearson
            }
        }
        return meilleure
    }

    /** Bip de refus. */
    fun sonRefus() {
        // Failure to create or play the tone is ignored, so the refusal is simply silent.
        try {
            // 80 is the volume on ToneGenerator's 0..100 scale.
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
            tone.startTone(ToneGenerator.TONE_PROP_NACK, 300)
            // Relâché après le son.
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 500)
        } catch (_: Exception) {
        }
    }
}
