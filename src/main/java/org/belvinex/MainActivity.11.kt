package org.belvinex

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.belvinex.camera.CaptureEngine
import org.belvinex.db.BookEntity
import org.belvinex.db.PageEntity
import org.belvinex.display.TtsManager
import org.belvinex.ecran.EcranSansFil
import org.belvinex.ocr.Cesure
import org.belvinex.ui.MenusTele
import org.belvinex.ui.MotParle
import org.belvinex.ui.ReaderKeyAction

class MainActivity : ComponentActivity() {

    internal var captureEngine: CaptureEngine? = null

    /**
     * Décalage fractionnaire du défilement de lecture, lu par [majEcranSansFil].
     * @Volatile : écrit et lu depuis des threads différents.
     */
    @Volatile
    private var defilementLecture: Float = 0f

    private var ecranSansFil: EcranSansFil? = null
    private var lampeLoupeAudio = false
    // JPEG de la capture loupe audio, effacé à chaque nouvelle capture.
    @Volatile internal var loupeAudioJpeg: ByteArray? = null

    internal var ttsManager: TtsManager? = null

    // Instantané de l'affichage de lecture, lu par [majEcranSansFil].
    @Volatile private var affichageLecture: AffichageLecture = AffichageLecture()

    /** Taille de l'aperçu caméra, utilisée pour convertir le cadre de page de
     *  l'aperçu en rectangle de la capture (cf. [cadrePagePhoto]). */
    private var apercuLoupeAudio: IntSize = IntSize.Zero

    private var lastCapturedPage by mutableStateOf<PageEntity?>(null)
    internal var activeBook by mutableStateOf<BookEntity?>(null)
    private var books by mutableStateOf<List<BookEntity>>(emptyList())
    private var teleReliee by mutableStateOf(false)
    private var telecommandeOuverte by mutableStateOf(false)
    private var ctxTeleTelecommande by mutableStateOf("")
    private var infoTeleTelecommande by mutableStateOf("")
    private var livresTelecommande by mutableStateOf<List<MenusTele.Livre>>(emptyList())
    private var showFlash by mutableStateOf(false)
    private var isTtsSpeaking by mutableStateOf(false)
    private var motParle by mutableStateOf<MotParle?>(null)
    private var duplicateBannerMessage by mutableStateOf<String?>(null)
    private var duplicateBannerPages by mutableStateOf<List<PageEntity>>(emptyList())
    private var failureFlashColor by mutableStateOf<Color?>(null)
    private var failureMessage by mutableStateOf<String?>(null)
    private var framingWarningMessage by mutableStateOf<String?>(null)
    internal var framingDriftBitmap by mutableStateOf<Bitmap?>(null)
    private var pagesToReviewCount by mutableIntStateOf(0)
    private var failureWasAuto by mutableStateOf(false)
    private var duplicateBannerWasAuto by mutableStateOf(false)
    internal var framingWarningWasAuto by mutableStateOf(false)
        private set
    private var readerPendingKeyAction by mutableStateOf<ReaderKeyAction?>(null)

    /**
     * Rang 0-based du mot en cours de lecture TTS sur la page courante : nombre de
     * tokens `\S+` commençant au plus tard à `motParle.debut`, moins un. Renvoie -1
     * sans repère, si le TTS est arrêté ou s'il lit une autre page.
     */
    private fun rangMotParle(): Int {
        val mp = motParle
        if (mp == null) return -1
        // Repère retenu uniquement si le TTS parle sur CETTE page : sinon il est périmé.
        if (!isTtsSpeaking || mp.pageIndex != currentPageIdx) return -1
        val regex = Regex("""\S+""")
        // Counts the tokens that start at or before `debut`, minus one. For "le chat dort" (tokens
        // at 0, 3 and 8) with debut 5, two tokens count, so the rank is 1. It is -1 when debut
        // comes before the first token.
        return regex.findAll(mp.texte).count { it.range.first <= mp.debut } - 1
    }

    /**
     * Construit le [EcranSansFil.Vue] courant et l'envoie à l'écran sans fil.
     * Sans effet si l'écran est absent ou inactif.
     */
    private fun majEcranSansFil() {
        val ecran = ecranSansFil ?: return
        if (!ecran.actif) return
        // The volatile snapshot is read once, so every field sent to the screen comes from the
        // same display state.
        val snap = affichageLecture
        // En mode lecture, l'écran affiche "lecture" avec la page courante ;
        // sinon il reprend l'écran courant, sans page.
        val inLecture = isReadingMode && ecranCourant() == "lecture"
        val ecranFinal = if (inLecture) "lecture" else ecranCourant()
        val titre = activeBook?.title.orEmpty()
        val pageCourante = if (inLecture) pagesList.getOrNull(currentPageIdx) else null
        ecran.maj(
            EcranSansFil.Vue(
                ecranFinal,
                titre,
                pageCourante,
                currentPageIdx,
                snap.texte,
                snap.inverse,
                snap.gain,
                snap.pointNoir,
                snap.surlignes,
                rangMotParle(),
                defilementLecture
            )
        )
    }

    /**
     * Lit la page [index] par synthèse vocale, puis enchaîne seul sur la page
     * visible suivante. S'arrête au bout du livre.
     */
    private fun speakPage(index: Int) {
        val page = pagesList.getOrNull(index) ?: run {
            isTtsSpeaking = false
            return
        }
        // Une page sans texte ou masquée n'est pas lue : on passe à la suivante visible.
        if (page.bodyText.isBlank() || !pageVisible(index)) {
            val next = pageSuivanteVisible(index, 1)
            if (next != null) {
                // Moves currentPageIdx first, so rangMotParle matches the new page's markers
                // against the right page.
                currentPageIdx = next
                speakPage(next)
            } else { isTtsSpeaking = false; motParle = null }
            return
        }
        isTtsSpeaking = true
        // Clears the previous page's marker so no stale word is highlighted before the first
        // callback arrives.
        motParle = null
        val page2 = texteLuPage(index)
        ttsManager?.speak(
            page2,
            { texte, debut, fin -> motParle = MotParle(index, texte, debut, fin) },
            if (Reglages.lectureMuette) 0f else 1f
        ) {
            val next = pageSuivanteVisible(index, 1)
            if (next != null) {
                currentPageIdx = next
                speakPage(next)
            } else { isTtsSpeaking = false; motParle = null }
        }
        // Pré-charge la page suivante VISIBLE (saute les cachées) pour un enchaînement sans blanc.
        val nextIdx = pageSuivanteVisible(index, 1)
        if (nextIdx != null) {
            val nextP = pagesList.getOrNull(nextIdx)
            // Preloads only a non-blank page. Blank pages are skipped by speakPage anyway.
            if (nextP != null && nextP.bodyText.isNotBlank()) ttsManager?.precharger(texteLuPage(nextIdx))
        }
    }

    /**
     * Texte prononcé pour la page [idx], calculé par [Cesure.texteLu] à partir de
     * son corps et de ceux des pages voisines.
     */
    private fun texteLuPage(idx: Int): String {
        val page = pagesList[idx]
        val precPage = pagesList.getOrNull(idx - 1)
        val suivPage = pagesList.getOrNull(idx + 1)
        return Cesure.texteLu(
            page.bodyText,
            precPage?.bodyText,
            suivPage?.bodyText
        )
    }

    /**
     * Convertit le cadre de page de l'aperçu [apercu] en rectangle normalisé 0..1
     * de la capture [bw]×[bh].
     *
     * @param bw largeur de la capture
     * @param bh hauteur de la capture
     * @return rectangle de recadrage normalisé 0..1, ou null si une dimension est nulle
     */
    private fun cadrePagePhoto(apercu: IntSize, bw: Int, bh: Int): RectF? {
        val vw = apercu.width.toFloat()
        val vh = apercu.height.toFloat()
        if (vw <= 0f || vh <= 0f || bw <= 0 || bh <= 0) return null
        // Échelle à laquelle la capture remplit l'aperçu.
        val srcLong = maxOf(bw, bh).toFloat()
        val srcShort = minOf(bw, bh).toFloat()
        // Maps the capture's long side to the preview width and its short side to the preview
        // height. Taking the larger ratio makes the capture fill the preview. For a 4000×3000
        // capture and a 1000×800 preview, scale = max(0.25, 0.267) = 0.267.
        val scale = maxOf(vw / srcLong, vh / srcShort)
        // Cadre de page de l'aperçu, élargi de 2 % et ramené à l'échelle de la capture,
        // centré sur celle-ci.
        val (lPx, hPx) = cadrePageApercu(vw, vh)
        // A 600 px wide frame gives halfL = 300 × 1.02 / 0.267 ≈ 1147 capture pixels. Around cx =
        // 2000 that makes left ≈ 0.21 and right ≈ 0.79.
        val halfL = lPx / 2f * 1.02f / scale
        val halfH = hPx / 2f * 1.02f / scale
        val cx = srcLong / 2f
        val cy = srcShort / 2f
        // The clamp keeps each edge inside 0..1 when the enlarged frame is wider than the capture.
        return RectF(
            ((cx - halfL) / srcLong).coerceIn(0f, 1f),
            ((cy - halfH) / srcShort).coerceIn(0f, 1f),
            ((cx + halfL) / srcLong).coerceIn(0f, 1f),
            ((cy + halfH) / srcShort).coerceIn(0f, 1f)
        )
    }

    /** Libère la capture précédente (bitmaps, texte, JPEG) et rallume la lampe
     *  si elle avait été éteinte pour la capture. */
    private fun nouvelleCaptureLoupeAudio() {
        // Each bitmap is recycled before its reference is dropped, so the native memory of the
        // previous capture is freed right away.
        directReadingBitmap?.recycle(); directReadingBitmap = null
        directReadingVerifyBitmap?.recycle(); directReadingVerifyBitmap = null
        directReadingText = null
        loupeAudioJpeg = null
        rallumerLampeLoupeAudio()
    }

    internal fun rallumerLampeLoupeAudio() {
        val ce = captureEngine ?: return
        // Relights the lamp only if this code had turned it off and it is still off. The flag is
        // cleared in every case.
        if (lampeLoupeAudio && !ce.isTorchOn) ce.toggleTorch()
        lampeLoupeAudio = false
    }

    private fun performDirectReading() {
        // The busy flag is set before the capture starts, so a second request cannot start another
        // capture while this one is in progress.
        if (isDirectReadingBusy) return
        val ce = captureEngine ?: return
        isDirectReadingBusy = true
        setDirectReadingStatus("Capture en cours…")
        ce.captureForDirectReading { bmp ->
            // La capture est faite : la lampe est éteinte et sera rallumée par
            // [rallumerLampeLoupeAudio].
            if (ce.isTorchOn) { lampeLoupeAudio = true; ce.toggleTorch() }
            // En mode page unique, la capture est recadrée au cadre de page de l'aperçu.
            val cadre = if (loupeAudioPageUnique)
                // The frame is computed against the preview size saved in apercuLoupeAudio. If
                // that size is still zero, the result is null and the capture stays uncropped.
                cadrePagePhoto(apercuLoupeAudio, bmp.width, bmp.height)
            else null
            lifecycleScope.launch { performDirectReadingCapture(bmp, cadre) }
        }
    }

    /**
     * Lecture vocale du texte de la loupe audio : prononce la partie gauche puis
     * la droite, puis libère l'état occupé.
     */
    private fun lireTexteLoupeAudio() {
        val dt = directReadingText ?: return
        if (isDirectReadingBusy) return
        isDirectReadingBusy = true
        setDirectReadingStatus("Lecture…")
        if (dt.gauche.isBlank()) lireTexteLoupeAudioLireDroite(dt) else
            ttsManager?.speak(dt.gauche) { lireTexteLoupeAudioLireDroite(dt) }
                ?: lireTexteLoupeAudioLireDroite(dt)
    }

    private fun lireTexteLoupeAudioTerminer() { setDirectReadingStatus(""); isDirectReadingBusy = false }

    private fun lireTexteLoupeAudioLireDroite(dt: TexteLectureDirecte) {
        if (dt.droite.isBlank()) { lireTexteLoupeAudioTerminer(); return }
        ttsManager?.speak(dt.droite) { lireTexteLoupeAudioTerminer() }
            ?: lireTexteLoupeAudioTerminer()
    }

    /**
     * Recadre [source] sur [cropRect] et recycle la source. Renvoie la source
     * intacte si le rectangle est absent ou vide, ou si le recadrage échoue.
     */
    internal fun recadrerPourVueSource(source: android.graphics.Bitmap, cropRect: android.graphics.Rect?): android.graphics.Bitmap {
        if (cropRect == null || cropRect.width() <= 0 || cropRect.height() <= 0) return source
        // A rectangle that goes outside the bitmap makes createBitmap throw. The catch then
        // returns the uncropped source, which has not been recycled.
        return try {
            val recadre = android.graphics.Bitmap.createBitmap(
                source, cropRect.left, cropRect.top, cropRect.width(), cropRect.height())
            source.recycle()
            recadre
        } catch (e: Exception) {
            Log.e("testOCRMainActivity", "Recadrage de la vue source impossible, image entière conservée", e)
            source
        }
    }

    /**
     * Épaissit les traits sombres : chaque pixel prend la couleur du pixel le plus
     * sombre (cf. [epaissirTraitsLuminance]) de son voisinage 3×3. Les images de
     * plus de 4 millions de pixels sont renvoyées telles quelles ; la source est
     * recyclée en cas de succès et conservée en cas d'échec.
     */
    internal fun epaissirTraits(source: android.graphics.Bitmap): android.graphics.Bitmap {
        val width = source.width
        val height = source.height
        // Multiplies as Long so the size test cannot overflow Int. At the 4 million pixel limit,
        // the two IntArrays take about 16 MB each.
        if (width.toLong() * height > 4_000_000L) return source
        return try {
            val pixels = IntArray(width * height)
            source.getPixels(pixels, 0, width, 0, 0, width, height)
            val out = IntArray(pixels.size)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    var minV = pixels[y * width + x]
                    var minL = epaissirTraitsLuminance(minV)
                    for (dy in -1..1) {
                        val ny = y + dy
                        if (ny !in 0 until height) continue
                        for (dx in -1..1) {
                            val nx = x + dx
                            if (nx !in 0 until width) continue
                            val v = pixels[ny * width + nx]
                            val lum = epaissirTraitsLuminance(v)
                            // The strict comparison keeps the centre pixel on ties. At the borders
                            // the neighbourhood is clipped to the pixels that exist.
                            if (lum < minL) { minL = lum; minV = v }
                        }
                    }
                    out[y * width + x] = minV
                }
            }
            val epaissi =
                android.graphics.Bitmap.createBitmap(out, width, height, source.config ?: android.graphics.Bitmap.Config.ARGB_8888)
            source.recycle()
            epaissi
        } catch (e: Exception) {
            Log.e("testOCRMainActivity", "Épaississement de la vue source impossible, image inchangée conservée", e)
            source
        }
    }

}
