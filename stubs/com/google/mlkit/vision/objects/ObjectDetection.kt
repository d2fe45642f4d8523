// Stand-in (stubs/, test and run class path only) for ML Kit's object detection: the real detector
// is native code for Android only and its ObjectDetector needs an older vision-common than text
// recognition. This one finds the regions the plain way: on a grid of 8 px cells, the cells
// more than 35 % dark, joined into connected regions of at least 2 % of the image; each region is
// classified "picture", with its mean darkness as confidence.
package com.google.mlkit.vision.objects

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

interface ObjectDetector : java.io.Closeable {
    fun process(image: InputImage): Task<List<DetectedObject>>
    override fun close()
}

object ObjectDetection {
    private const val CASE = 8

    @JvmStatic
    fun getClient(options: ObjectDetectorOptionsBase): ObjectDetector = object : ObjectDetector {
        override fun process(image: InputImage): Task<List<DetectedObject>> = Tasks.forResult(regions(image))
        override fun close() {}
    }

    private fun regions(image: InputImage): List<DetectedObject> {
        val b = image.bitmapInternal
        val l = b.width / CASE; val h = b.height / CASE
        if (l == 0 || h == 0) return emptyList()
        val pixels = IntArray(b.width * b.height)
        b.getPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
        val noirceur = FloatArray(l * h) { c ->
            val cx = c % l * CASE; val cy = c / l * CASE
            var n = 0
            for (y in cy until cy + CASE) for (x in cx until cx + CASE) {
                val p = pixels[y * b.width + x]
                if (((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000 < 128) n++
            }
            n / (CASE * CASE).toFloat()
        }
        val vu = BooleanArray(l * h)
        val objets = mutableListOf<DetectedObject>()
        for (depart in 0 until l * h) {
            if (vu[depart] || noirceur[depart] <= 0.35f) continue
            // Parcours en largeur de la région de cases sombres.
            val file = ArrayDeque(listOf(depart)); vu[depart] = true
            val cases = mutableListOf<Int>()
            while (file.isNotEmpty()) {
                val c = file.removeFirst(); cases += c
                val x = c % l; val y = c / l
                for ((vx, vy) in listOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
                    val v = vy * l + vx
                    if (vx in 0 until l && vy in 0 until h && !vu[v] && noirceur[v] > 0.35f) { vu[v] = true; file.add(v) }
                }
            }
            if (cases.size < l * h / 50) continue
            val boite = Rect(cases.minOf { it % l } * CASE, cases.minOf { it / l } * CASE,
                (cases.maxOf { it % l } + 1) * CASE, (cases.maxOf { it / l } + 1) * CASE)
            objets += DetectedObject(boite, null, listOf(DetectedObject.Label("picture", cases.map { noirceur[it] }.average().toFloat(), 0)))
        }
        return objets.sortedByDescending { it.boundingBox.width() * it.boundingBox.height() }.take(5)
    }
}
