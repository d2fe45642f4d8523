package org.belvinex.ocr

/**
 * Atténuation de la transparence du verso : chaque pixel est divisé par le
 * fond clair local (p90 de luminance par tuile, interpolé), puis la plage
 * entre le plancher d'encre de l'image et le seuil `clair` est rééchelonnée
 * sur 0-255 ; au-delà du seuil, le pixel devient blanc.
 */
object EffacerVerso {

    /** Effacement léger. */
    const val LEGER = 0.84f
    /** Effacement fort. */
    const val FORT = 0.74f
    /** Aucun effacement : l'image est rendue telle quelle. */
    const val AUCUN = 1.0f

    private const val TUILE = 32 // px

    fun gris(g: IntArray, w: Int, h: Int, clair: Float): IntArray {
        if (clair >= 0.999f || w <= 0 || h <= 0) return g.copyOf()
        val tw = (w + TUILE - 1) / TUILE
        val th = (h + TUILE - 1) / TUILE

        // Fond clair par tuile = p90 de la luminance.
        val ds = Array(th) { DoubleArray(tw) }
        val histo = IntArray(256)
        for (ty in 0 until th) for (tx in 0 until tw) {
            histo.fill(0)
            var n = 0
            for (y in ty * TUILE until minOf(h, (ty + 1) * TUILE))
                for (x in tx * TUILE until minOf(w, (tx + 1) * TUILE)) {
                    val p = g[y * w + x]
                    histo[p.coerceIn(0, 255)]++
                    n++
                }
            var acc = 0; var p90 = 255
            // The first level where the cumulative count reaches 90 % of the tile. In a 32x32 tile
            // that is the 922nd darkest pixel.
            for (i in 0..255) { acc += histo[i]; if (acc >= n * 0.9) { p90 = i; break } }
            ds[ty][tx] = p90.toDouble()
        }

        // Médiane 3×3 : une tuile plus sombre de plus de 15 que la médiane de
        // son voisinage prend cette médiane (encre isolée dans le fond).
        val cuve = Array(th) { DoubleArray(tw) }
        for (ty in 0 until th) for (tx in 0 until tw) {
            // Corner tiles have 4 neighbours and edge tiles have 6; for even counts the upper
            // middle value is taken.
            val med = (0..8).mapNotNull { k ->
                val yy = ty + k / 3 - 1; val xx = tx + k % 3 - 1
                if (yy in 0 until th && xx in 0 until tw) ds[yy][xx] else null
            }.sorted()
            val mediane = med[med.size / 2]
            // Only dark tiles are raised; lighter ones keep their own p90.
            cuve[ty][tx] = if (ds[ty][tx] < mediane - 15.0) mediane else ds[ty][tx]
        }

        val n = w * h
        val fs = FloatArray(n)
        val blendRow = DoubleArray(tw)
        for (y in 0 until h) {
            // Bilinéaire sur les centres de tuile : pas de bords de carrés.
            val fy = ((y + 0.5) / TUILE - 0.5).coerceIn(0.0, (th - 1).toDouble())
            val ty0 = fy.toInt(); val ty1 = minOf(ty0 + 1, th - 1); val wy = fy - ty0
            for (tx in 0 until tw) blendRow[tx] = cuve[ty0][tx] * (1 - wy) + cuve[ty1][tx] * wy
            for (x in 0 until w) {
                val fx = ((x + 0.5) / TUILE - 0.5).coerceIn(0.0, (tw - 1).toDouble())
                val tx0 = fx.toInt(); val tx1 = minOf(tx0 + 1, tw - 1); val wx = fx - tx0
                // A floor of 1 prevents division by zero on black tiles.
                val fond = maxOf(1.0, blendRow[tx0] * (1 - wx) + blendRow[tx1] * wx)
                val i = y * w + x
                fs[i] = (g[i] / fond).toFloat()
            }
        }
        // Plancher d'encre : niveau sous lequel tombent les 2 % les plus
        // sombres de l'image, plafonné à 0,5.
        val maxPixels = (w * 0.02 * h).toInt()
        val hist = IntArray(1001)
        // Steps of 0.001; ratios above 1 fall into the last bin.
        for (x in fs) hist[(x * 1000).toInt().coerceIn(0, 1000)]++
        var acc = 0
        var plancher = 0.5f
        for (i in 0..1000) {
            acc += hist[i]
            if (acc > maxPixels) { plancher = minOf(0.5f, i / 1000f); break }
        }
        // A floor of 0.05 bounds the stretch when plancher nears clair. For example, with LEGER
        // and plancher 0.3, a ratio of 0.57 maps to 127.
        val plage = maxOf(0.05f, clair - plancher)
        val out = IntArray(n)
        for (i in 0 until n) {
            val x = fs[i]
            out[i] = if (x >= clair) 255 else ((x - plancher) / plage * 255).toInt().coerceIn(0, 255)
        }
        return out
    }
}
