package org.belvinex

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.belvinex.ocr.BatchProcessor

/**
 * Loupe audio : OCR de l'image capturée dans le cadre. En mode texte seul, lit aussitôt le
 * texte ; en mode image, prépare croquis, vue source et rendu JPEG.
 */
internal suspend fun MainActivity.runDirectReading(
    bitmapCapture: Bitmap,
    cadre: RectF?
) {
    directReadingStatus = "Analyse en cours…"
    val result = try {
        withContext(Dispatchers.IO) {
            BatchProcessor.performOcrLectureDirecte(
                this@runDirectReading, bitmapCapture, contrastePourOcrActive,
                loupeAudioPageUnique, Reglages.boutonsEssaiLoupeAudio, cadre
            )
        }
    } catch (e: Exception) {
        Log.e("testOCRMainActivity", "Échec lecture directe (Loupe OCR)", e)
        null
    }
    // OCR may hand back a different bitmap; the capture is then recycled and only bitmap is used
    // below.
    val bitmap = result?.bitmap ?: bitmapCapture
    if (bitmap !== bitmapCapture) bitmapCapture.recycle()
    val gauche = result?.gauche.orEmpty()
    val droite = result?.droite.orEmpty()
    // Reached both on OCR failure (result null) and on empty text; the status tells them apart.
    if (gauche.isBlank() && droite.isBlank()) {
        bitmap.recycle()
        result?.bitmapVerify?.recycle()
        directReadingStatus = if (result == null) "Échec de la lecture" else "Aucun texte détecté"
        isDirectReadingBusy = false
        // Rien à lire : rallume la lampe pour une nouvelle prise.
        rallumerLampeLoupeAudio()
        return
    }
    if (!isDirectReadingVisualMode) {
        // Mode texte seul : la page n'a servi qu'à l'analyse, rien à mémoriser ; on lit
        // aussitôt la partie gauche, puis la droite.
        bitmap.recycle()
        result?.bitmapVerify?.recycle()
        rallumerLampeLoupeAudio()
        directReadingStatus = "Lecture…"
        if (gauche.isBlank()) lireDroite(droite, this)
        else ttsManager?.speak(gauche) { lireDroite(droite, this) } ?: lireDroite(droite, this)
        return
    }
    // Mode image : croquis + texte + numéro prêts.
    directReadingBitmap?.recycle()
    val vueSource = recadrerPourVueSource(bitmap, result?.cropRect)
    val contraste = withContext(Dispatchers.Default) {
        BatchProcessor.etirerContraste(vueSource)
    }
    directReadingBitmap = withContext(Dispatchers.Default) {
        epaissirTraits(contraste)
    }
    directReadingVerifyBitmap?.recycle()
    // The verify bitmap now belongs to the activity; the old one was recycled just above.
    directReadingVerifyBitmap = result?.bitmapVerify
    // Rendu JPEG (q 85) du croquis.
    loupeAudioJpeg = withContext(Dispatchers.Default) {
        directReadingBitmap?.let { bmp ->
            val flux = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, flux)
            flux.toByteArray()
        }
    }
    directReadingText = TexteLectureDirecte(gauche, droite)
    // Numéro de la prise, incrémenté à chaque prise affichée en mode image.
    val numero = loupeAudioNumero
    loupeAudioNumero = numero + 1
    directReadingStatus = ""
    // Busy is cleared last, once text, sketch and JPEG are all set.
    isDirectReadingBusy = false
}

/**
 * Lit la partie droite si elle n'est pas vide, puis termine la lecture directe.
 */
private fun lireDroite(droite: String, self: MainActivity) {
    fun terminer() {
        self.directReadingStatus = ""
        self.isDirectReadingBusy = false
    }
    if (droite.isBlank()) {
        terminer()
        return
    }
    // Without ttsManager, the reading finishes immediately.
    self.ttsManager?.speak(droite) { terminer() } ?: terminer()
}
