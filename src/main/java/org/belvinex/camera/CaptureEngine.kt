/*
 * Wraps CameraX for book capture: one back camera bound with a preview, a full-size photo use case
 * and a small-image analysis stream. Zoom, exposure, torch and manual focus are kept in fields and
 * re-applied on every openCamera. Analysis frames run on a single executor that
 * startBackgroundThread must create before openCamera, and they feed the fingerprints for
 * same-view refusal and automatic capture, the decor check, throttled JPEG video and framing
 * previews. A photo goes through prendre into enregistrer, which writes the file and inserts a
 * pending CaptureEntity, then either counts it for a batch or runs traiter at once. photoEnCours,
 * the fingerprints and zoomByCaptureId are shared across these paths.
 */
package org.belvinex.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import androidx.activity.ComponentActivity
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.Lite
import org.belvinex.R
import org.belvinex.Reglages
import org.belvinex.db.AppDatabase
import org.belvinex.db.CAPTURE_STATUS_PENDING_BATCH
import org.belvinex.db.CaptureEntity
import org.belvinex.db.PageEntity
import org.belvinex.feedback.AudioFeedbackManager
import org.belvinex.feedback.createAudioFeedback
import org.belvinex.ocr.BatchProcessor
import org.belvinex.ocr.DecorCadrage
import org.belvinex.ocr.OcrProgress

/**
 * Moteur de capture sur CameraX : aperçu, photo à la pédale (ou automatique quand la vue est
 * stable et nouvelle), flux d'analyse (même vue, décor, vidéo, cadrage), réglages optiques, et
 * traitement des photos par [BatchProcessor], page par page ou par lot.
 *
 * Les rappels sont appelés sur le fil principal.
 */
@OptIn(ExperimentalCamera2Interop::class)
class CaptureEngine(private val activity: ComponentActivity) : LifecycleOwner by activity {

    val context: Context get() = activity
    val tag = "testOCRCaptureEngine"

    /** Zoom de chaque photo en attente, pour le traitement. */
    val zoomByCaptureId: MutableMap<Int, Float> = ConcurrentHashMap()

    /** Reprise d'une vue : les pages de la capture à remplacer et la page lue. */
    class Reprise(val pages: List<PageEntity>, val pageLue: PageEntity)

    /**
     * Read once when a photo is taken, so changing it afterwards does not affect that photo. A
     * photo in reprise skips the same-view check, the framing checks and processing here.
     */
    var reprise: Reprise? = null
    /**
     * Setting the id also recounts this book's pending-batch captures on IO. The bookId == value
     * check drops the result if another id was set meanwhile, so a slow count cannot overwrite a
     * newer one.
     */
    var bookId: Int = 0
        set(value) {
            field = value
            // Les photos du lot laissées en attente pour ce livre comptent dans le lot.
            lifecycleScope.launch {
                val attente = withContext(Dispatchers.IO) {
                    AppDatabase.getDatabase(context).captureDao().getCapturesByBook(value)
                        .count { it.status == CAPTURE_STATUS_PENDING_BATCH }
                }
                if (bookId == value) majAttente(attente)
            }
        }

    // Rappels vers l'activité.
    var videoVoulue: (() -> Boolean)? = null
    var surImageVideo: ((ByteArray) -> Unit)? = null
    var surAnnonceDecor: ((String) -> Unit)? = null
    var onNewPage: ((PageEntity) -> Unit)? = null
    var onCaptureDiscarded: ((List<PageEntity>, Boolean) -> Unit)? = null
    var onCaptureEmpty: ((Boolean) -> Unit)? = null
    var onTraitementEnCours: (() -> Unit)? = null
    var onMemeVue: (() -> Unit)? = null
    var onLimiteLite: (() -> Unit)? = null
    var onPagesTraitees: ((List<PageEntity>) -> Unit)? = null
    var onPrise: (() -> Unit)? = null
    var onReprise: ((BatchProcessor.ResultatReprise) -> Unit)? = null
    var onPagesKept: (() -> Unit)? = null
    var onFramingWarning: ((List<String>, Boolean) -> Unit)? = null
    var onFramingDriftWarning: ((Bitmap, Boolean) -> Unit)? = null
    private var onFramingPreviewFrame: ((Bitmap) -> Unit)? = null
    private var onPendingBatchCountChanged: ((Int) -> Unit)? = null

    /**
     * Setters for the two private callbacks. A non-null framing callback makes each analysis frame
     * be converted to a bitmap.
     */
    fun setOnFramingPreviewFrame(callback: ((Bitmap) -> Unit)?) { onFramingPreviewFrame = callback }
    fun setOnPendingBatchCountChanged(callback: ((Int) -> Unit)?) { onPendingBatchCountChanged = callback }

    // État de la caméra et réglages, réappliqués à chaque ouverture.
    var cameraActive = false
        private set
    var zoomLevel = 1f
        private set
    var currentExposure = 0
        private set
    var manualFocusDistance = 2f
        private set
    var isFocusLocked = false
        private set
    var isTorchOn = false
        private set
    var isAutoCaptureEnabled = false
        private set
    /**
     * Batch mode is read by prendrePhoto at press time, so switching it does not change photos
     * already taken.
     */
    private var lot = false
    val isBatchProcessingEnabled: Boolean get() = lot
    var capturesEnAttente = 0
        private set

    /** Bornes de la compensation d'exposition de la caméra ouverte. */
    val exposureRange: Range<Int>
        get() = camera?.cameraInfo?.exposureState?.exposureCompensationRange ?: Range(0, 0)

    // Vérification du décor (cadrage) sur le flux d'analyse, quand elle est voulue.
    private val annonceur = DecorCadrage.Annonceur()
    val annonceDecor: String get() = annonceur.annonce
    val numeroAnnonceDecor: Int get() = annonceur.numero
    var decorVoulu = false
        set(value) {
            field = value
            // Turning the decor check off resets the announcer, so the next activation starts
            // fresh.
            if (!value) annonceur.reinitialiser()
        }

    private val _ocrProgress = MutableStateFlow<OcrProgress?>(null)
    /**
     * Starts at null. processPendingBatch seeds it, and traiter publishes each progress reported
     * by BatchProcessor.
     */
    val ocrProgressFlow: StateFlow<OcrProgress?> = _ocrProgress.asStateFlow()
    private val _illustrationCandidates = MutableStateFlow<List<PageEntity>>(emptyList())
    val illustrationCandidatesFlow: StateFlow<List<PageEntity>> = _illustrationCandidates.asStateFlow()

    fun updateIllustrationCandidates(pages: List<PageEntity>) { _illustrationCandidates.value = pages }

    /** Oublie le bilan du lot précédent. */
    fun oublierBilanLot() { _ocrProgress.value = null }

    /**
     * Posts results from the analysis thread back to the main looper and times the progress notes.
     */
    private val principal = Handler(Looper.getMainLooper())
    private val executeurPrincipal = ContextCompat.getMainExecutor(activity)
    /**
     * Non-null only between startBackgroundThread and stopBackgroundThread; openCamera sets the
     * analyzer only when it exists.
     */
    private var analyseExecutor: ExecutorService? = null
    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null

    // Distance de mise au point lue sur les résultats de capture, pour le verrouillage.
    @Volatile private var distanceCourante: Float? = null

    /**
     * The session callback stores the lens focus distance from each capture result in
     * distanceCourante, which lockCurrentFocus(true) reads.
     */
    private val preview = Preview.Builder().also { b ->
        Camera2Interop.Extender(b).setSessionCaptureCallback(object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(s: CameraCaptureSession, r: CaptureRequest, resultat: TotalCaptureResult) {
                resultat.get(CaptureResult.LENS_FOCUS_DISTANCE)?.let { distanceCourante = it }
            }
        })
    }.build()

    // Photo : la plus grande taille offerte.
    private val imageCapture = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
        .setResolutionSelector(ResolutionSelector.Builder()
            .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
            .setResolutionFilter { tailles, _ -> tailles.sortedWith(LogOptiqueEtChampSortedByDescending1()) }
            .build())
        .build()

    // Analyse : petites images, la dernière seulement.
    private val analyse = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .setResolutionSelector(ResolutionSelector.Builder()
            .setResolutionStrategy(ResolutionStrategy(Size(640, 480), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER))
            .build())
        .build()

    // Empreintes (MemeVue) : la dernière image du flux et la vue de la dernière photo.
    @Volatile private var derniereEmpreinte: FloatArray? = null
    /**
     * Set when a new view is saved, and reset to null when processing finds no page, so an empty
     * result can be photographed again.
     */
    @Volatile private var empreintePhoto: FloatArray? = null
    // Début de l'immobilité de la vue, et photo automatique déjà demandée pour cette immobilité.
    @Volatile private var immobileDepuis = 0L
    /**
     * Limits automatic capture to one request per still period; surveillerAuto clears it when the
     * view moves.
     */
    @Volatile private var autoDemandee = false
    /**
     * Time of the last video frame sent, for the 200 ms throttle in analyser.
     */
    private var derniereVideo = 0L
    /**
     * True from the press until the photo is saved, fails or is dropped; presses in the meantime
     * only call onTraitementEnCours.
     */
    @Volatile private var photoEnCours = false

    /**
     * At most two of these sounds play at once.
     */
    private val sons = SoundPool.Builder().setMaxStreams(2)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
        .build()
    private val sonZoom = sons.load(activity, R.raw.zoom_moteur, 1)
    private val sonFocus = sons.load(activity, R.raw.focus_moteur, 1)
    private val sonFocusBip = sons.load(activity, R.raw.focus_bip, 1)
    private val sonFocusAuto = sons.load(activity, R.raw.focus_moteur_bip, 1)

    private fun jouer(son: Int) { sons.play(son, 1f, 1f, 1, 0, 1f) }

    // ---------------------------------------------------------------- aperçu et cycle de vie

    fun setPreviewSurfaceProvider(surfaceProvider: Preview.SurfaceProvider) =
        preview.setSurfaceProvider(executeurPrincipal, surfaceProvider)

    fun startBackgroundThread() {
        // A second call keeps the existing executor.
        if (analyseExecutor == null) analyseExecutor = Executors.newSingleThreadExecutor()
    }

    fun stopBackgroundThread() {
        // shutdown lets a frame already being analysed finish. The field is cleared so the next
        // startBackgroundThread creates a fresh executor.
        analyseExecutor?.shutdown()
        analyseExecutor = null
    }

    /** Lie l'aperçu, la photo et l'analyse à l'activité, puis réapplique les réglages. */
    fun openCamera() {
        // The provider future completes asynchronously, and binding then happens on the main
        // executor.
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            try {
                val p = future.get().also { provider = it }
                // unbindAll comes first, so a reopen does not find the use cases still bound.
                p.unbindAll()
                val c = p.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture, analyse)
                camera = c
                journalOptique(c)
                // Without a background executor no analyzer is set, and automatic capture,
                // fingerprints, decor, video and framing previews get no frames.
                analyseExecutor?.let { analyse.setAnalyzer(it, ::analyser) }
                cameraActive = true
                // Settings kept while the camera was closed are applied in order: zoom, exposure
                // (clamped now that the range is known), torch, then manual focus if it is locked.
                setZoom(zoomLevel)
                setExposure(currentExposure)
                c.cameraControl.enableTorch(isTorchOn)
                if (isFocusLocked) appliquerMiseAuPoint(manualFocusDistance)
            } catch (e: Exception) {
                // A binding failure before cameraActive is set leaves it false, so prendrePhoto
                // returns and photoUnique reports failure.
                Log.e(tag, "Ouverture de la caméra impossible", e)
            }
        }, executeurPrincipal)
    }

    fun closeCamera() {
        // The fields keep zoom, exposure, torch and focus, so the next openCamera restores them.
        analyse.clearAnalyzer()
        provider?.unbindAll()
        camera = null
        cameraActive = false
    }

    private fun journalOptique(c: Camera) {
        val tailles = Camera2CameraInfo.from(c.cameraInfo)
            .getCameraCharacteristic(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.JPEG)?.sortedWith(LogOptiqueEtChampSortedByDescending2())
        Log.i(tag, "Tailles photo : ${tailles?.joinToString()} ; zoom ${c.cameraInfo.zoomState.value?.let { "${it.minZoomRatio}..${it.maxZoomRatio}" }}")
    }

    // ---------------------------------------------------------------- réglages

    fun setZoom(zoom: Float) {
        // The value is clamped to the camera's zoom range when one is known, so 10 with a range of
        // 1..8 gives 8. With no camera it is stored as given and clamped at the next openCamera.
        val z = camera?.cameraInfo?.zoomState?.value?.let { zoom.coerceIn(it.minZoomRatio, it.maxZoomRatio) } ?: zoom
        // The zoom motor sound plays only when the level actually changes.
        if (z != zoomLevel) jouer(sonZoom)
        zoomLevel = z
        camera?.cameraControl?.setZoomRatio(z)
    }

    fun setExposure(index: Int) {
        // With no camera, the index is kept unclamped until openCamera clamps it.
        val c = camera ?: run { currentExposure = index; return }
        val borne = exposureRange
        currentExposure = index.coerceIn(borne.lower, borne.upper)
        c.cameraControl.setExposureCompensationIndex(currentExposure)
    }

    /** Mise au point manuelle à [dioptries] (autofocus coupé). */
    fun setManualFocus(dioptries: Float) {
        // The sound plays only on a real change, but locking and applying happen in every case.
        if (dioptries != manualFocusDistance) jouer(sonFocus)
        manualFocusDistance = dioptries
        isFocusLocked = true
        appliquerMiseAuPoint(dioptries)
    }

    /** Verrouille la mise au point à sa distance actuelle, ou rend l'autofocus continu. */
    fun lockCurrentFocus(lock: Boolean) {
        if (lock) {
            // Falls back to the previous manual distance when no capture result has reported one
            // yet.
            manualFocusDistance = distanceCourante ?: manualFocusDistance
            isFocusLocked = true
            jouer(sonFocusBip)
            appliquerMiseAuPoint(manualFocusDistance)
        } else {
            isFocusLocked = false
            jouer(sonFocusAuto)
            // Clearing all capture request options also removes AF_MODE_OFF, which hands focus
            // back to CameraX's own mode.
            camera?.let { Camera2CameraControl.from(it.cameraControl).clearCaptureRequestOptions() }
        }
    }

    private fun appliquerMiseAuPoint(dioptries: Float) {
        // Without a camera nothing is sent; isFocusLocked makes openCamera call this again later.
        val c = camera ?: return
        Camera2CameraControl.from(c.cameraControl).captureRequestOptions = CaptureRequestOptions.Builder()
            .setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            .setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, dioptries)
            .build()
    }

    fun toggleTorch() {
        // The flag flips even with no camera, and openCamera applies it later.
        isTorchOn = !isTorchOn
        camera?.cameraControl?.enableTorch(isTorchOn)
    }

    fun setAutoCaptureMode(enabled: Boolean) {
        isAutoCaptureEnabled = enabled
        // The stillness timer restarts at the switch, so a view that is already still does not
        // trigger a photo at once.
        immobileDepuis = System.currentTimeMillis(); autoDemandee = false
    }

    fun setBatchProcessingEnabled(enabled: Boolean) { lot = enabled }

    // ---------------------------------------------------------------- flux d'analyse

    private fun analyser(image: ImageProxy) {
        try {
            // Runs on the analysis executor; anything meant for the UI is posted to the main
            // looper.
            MemeVue.empreinte(image)?.let { vue ->
                val avant = derniereEmpreinte
                // The previous fingerprint is read before it is overwritten, so surveillerAuto
                // compares two consecutive frames.
                derniereEmpreinte = vue
                if (isAutoCaptureEnabled) surveillerAuto(avant, vue)
            }
            if (decorVoulu) DecorCadrage.analyser(image)?.let { r ->
                annonceur.proposer(r.message)?.let { m -> principal.post { surAnnonceDecor?.invoke(m) } }
            }
            // At most one video frame every 200 ms, which is five per second, and only while
            // videoVoulue returns true.
            val video = videoVoulue?.invoke() == true && System.currentTimeMillis() - derniereVideo >= 200L
            val cadrage = onFramingPreviewFrame
            if (video || cadrage != null) {
                // One bitmap conversion serves both the video JPEG at quality 60 and the framing
                // callback.
                val bmp = image.toBitmap()
                if (video) {
                    derniereVideo = System.currentTimeMillis()
                    val jpeg = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 60, it) }.toByteArray()
                    principal.post { surImageVideo?.invoke(jpeg) }
                }
                if (cadrage != null) principal.post { cadrage(bmp) }
            }
        } catch (e: Exception) {
            Log.w(tag, "Analyse d'image", e)
        } finally {
            // With KEEP_ONLY_LATEST, CameraX delivers no new frame until this one is closed, so
            // closing happens in finally.
            image.close()
        }
    }

    /** Saisie automatique : une photo quand la vue reste immobile le délai réglé et n'est pas déjà prise. */
    private fun surveillerAuto(avant: FloatArray?, vue: FloatArray) {
        val maintenant = System.currentTimeMillis()
        // No previous frame, or a similarity below MemeVue.SEUIL, means the view moved, so the
        // timer restarts and a new request is allowed.
        if (avant == null || MemeVue.similarite(avant, vue) < MemeVue.SEUIL) { immobileDepuis = maintenant; autoDemandee = false; return }
        // For example, with a 1500 ms delay and a view still since t = 0, frames before t = 1500
        // return here, and the first frame after that requests one photo.
        if (autoDemandee || maintenant - immobileDepuis < Reglages.delaiStabilisationMs) return
        autoDemandee = true
        // A photo in progress still uses up this request, so no photo follows until the view moves
        // again.
        if (photoEnCours) return
        // A still view that matches the last saved photo is not taken again.
        val dejaPrise = empreintePhoto?.let { MemeVue.similarite(it, vue) >= MemeVue.SEUIL } == true
        // isAutoCaptureEnabled is checked again on the main thread, in case automatic capture was
        // turned off after posting.
        if (!dejaPrise) principal.post { if (isAutoCaptureEnabled) prendrePhoto(auto = true) }
    }

    // ---------------------------------------------------------------- photos

    /** Photo d'une vue du livre (ou de la vue reprise quand [reprise] est posée). */
    fun onPedalPressed() = prendrePhoto(auto = false)

    private fun prendrePhoto(auto: Boolean) {
        // The checks run in order: camera bound, no photo in progress, Lite limit, then the
        // same-view refusal, which applies to new views only.
        if (!cameraActive) return
        if (photoEnCours) { onTraitementEnCours?.invoke(); return }
        val enReprise = reprise
        val vue = derniereEmpreinte
        // Toute photo gardée est une vue de plus, reprise comprise : limite Lite d'abord.
        if (!Lite.capturePossible()) { onLimiteLite?.invoke(); return }
        if (enReprise == null) {
            // Une nouvelle vue : même vue que la photo précédente.
            val precedente = empreintePhoto
            if (vue != null && precedente != null && MemeVue.similarite(vue, precedente) >= MemeVue.SEUIL) {
                MemeVue.sonRefus()
                onMemeVue?.invoke()
                return
            }
        }
        photoEnCours = true
        // Zoom, book and batch mode are taken at press time, so changes during the shot do not
        // affect this photo.
        val zoom = zoomLevel
        val livre = bookId
        val parLot = isBatchProcessingEnabled
        // photoEnCours is cleared in both outcomes: in the finally after saving, or in the failure
        // callback.
        prendre({ jpeg, rotation ->
            lifecycleScope.launch {
                try {
                    enregistrer(jpeg, rotation, zoom, livre, parLot, enReprise, auto, vue)
                } catch (e: Exception) {
                    Log.e(tag, "Enregistrement de la photo", e)
                    // For a new view, a failed save is reported like an empty capture; in reprise,
                    // it is reported as a failed ResultatReprise.
                    if (enReprise == null) onCaptureEmpty?.invoke(auto)
                    else onReprise?.invoke(BatchProcessor.ResultatReprise(null, "Le traitement de la photo a échoué : reprenez-la.", false))
                } finally {
                    photoEnCours = false
                }
            }
        }, {
            photoEnCours = false
            if (enReprise == null) onCaptureEmpty?.invoke(auto)
            else onReprise?.invoke(BatchProcessor.ResultatReprise(null, "La photo a échoué : reprenez-la.", false))
        })
    }

    private suspend fun enregistrer(
        jpeg: ByteArray, rotation: Int, zoom: Float, livre: Int, parLot: Boolean,
        enReprise: Reprise?, auto: Boolean, vue: FloatArray?
    ) {
        val db = AppDatabase.getDatabase(context)
        val maintenant = System.currentTimeMillis()
        // The file is named from the capture time in milliseconds.
        val fichier = File(context.getExternalFilesDir(null), "CAPTURE_$maintenant.jpg")
        val image = withContext(Dispatchers.IO) {
            // Unrotated photos are written as received; others are decoded, rotated and re-encoded
            // at quality 95.
            if (rotation == 0) fichier.writeBytes(jpeg)
            else fichier.outputStream().use { droite(jpeg, rotation).compress(Bitmap.CompressFormat.JPEG, 95, it) }
            // Réduite et redressée, pour les contrôles de cadrage.
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, BitmapFactory.Options().apply { inSampleSize = 4 })
                ?.let { redresse(it, rotation) }
        }
        // Framing checks use the 1/4 sample, which has 1/16 of the pixels, and run only for new
        // views once the framing is calibrated.
        if (enReprise == null && image != null && cadrageCalibre()) {
            // Une main sur la page en saisie automatique : la photo n'est pas gardée.
            if (auto && withContext(Dispatchers.Default) { FramingManager.isProbableOcclusion(image) }) {
                // A probable hand in an automatic shot deletes the file before any database row,
                // onPrise or count. The finally in prendrePhoto then clears photoEnCours.
                fichier.delete()
                return
            }
            if (withContext(Dispatchers.Default) { FramingManager.isFramingUnreliable(image) }) onFramingDriftWarning?.invoke(image, auto)
        }
        onPrise?.invoke()
        // En attente dans tous les cas : page par page, le traitement suit aussitôt.
        val capture = CaptureEntity(bookId = livre, filePath = fichier.path, timestamp = maintenant,
            status = CAPTURE_STATUS_PENDING_BATCH)
        if (enReprise != null) {
            // In reprise the capture goes to saveImageToDiskReprise and nothing else here runs: no
            // fingerprint, count or processing.
            withContext(Dispatchers.IO) { saveImageToDiskReprise(db, capture, zoom, enReprise) }
            return
        }
        empreintePhoto = vue
        val id = withContext(Dispatchers.IO) { db.captureDao().insertCapture(capture).toInt() }
        // Recorded under the new row id; traiter removes the entry once a run that included it
        // succeeds.
        zoomByCaptureId[id] = zoom
        Lite.recompter(context)
        if (parLot) {
            // Batch mode stops here: the count rises by one and processing waits for
            // processPendingBatch.
            majAttente(capturesEnAttente + 1)
            return
        }
        // Page-by-page mode processes at once, then resets the pending count to 0.
        val resultat = traiter()
        majAttente(0)
        // Dans l'ordre de lecture : la page de gauche d'abord.
        val pages = withContext(Dispatchers.IO) { db.pageDao().getPagesByCapture(id) }.sortedBy { it.side != "GAUCHE" }
        // The pages were sorted by side != "GAUCHE", which puts false before true; the sort is
        // stable, so a GAUCHE page comes first and the others keep their order.
        if (pages.isEmpty()) {
            // Rien lu : la même vue peut être reprise.
            empreintePhoto = null
            onCaptureEmpty?.invoke(auto)
        } else {
            pages.forEach { onNewPage?.invoke(it) }
            onPagesTraitees?.invoke(pages)
        }
        // The batch report is sent even when no page was kept, so discarded pages or framing
        // warnings are still reported.
        resultat?.let { signalerBilan(it, auto) }
    }

    /** Traite les photos du lot en attente ; l'avancement passe par [ocrProgressFlow]. */
    fun processPendingBatch() {
        lifecycleScope.launch {
            // The starting progress uses the pending count read now, before processing, together
            // with the current time.
            val total = capturesEnAttente
            _ocrProgress.value = OcrProgress(total, 0, total, 0, emptySet(), System.currentTimeMillis())
            val resultat = traiter()
            majAttente(0)
            // Le lot est fini même si le traitement n'a rien publié.
            _ocrProgress.value = _ocrProgress.value?.copy(remaining = 0)
            resultat?.let { signalerBilan(it, false) }
            // onPagesKept is called after every batch, whether processing failed or not.
            onPagesKept?.invoke()
        }
    }

    private suspend fun traiter(): BatchProcessor.BatchResult? {
        // Keys are copied before processing, and only those are removed after success. A photo
        // saved during processing therefore stays for the next run, and on failure all entries
        // stay.
        val enCours = zoomByCaptureId.keys.toList()
        // Le son choisi tourne pendant le traitement ; les notes suivent les pages traitées.
        val son = sonDeTraitement()
        val notes = Reglages.notesProgression
        var pagesNotees = 0
        return try {
            withContext(Dispatchers.IO) {
                BatchProcessor.processPendingCaptures(context, zoomByCaptureId) {
                    _ocrProgress.value = it
                    // One beep is played per page created since the last update, so pagesCreated
                    // going 0 → 2 → 5 gives 2 then 3 beeps; a difference of 0 or less plays none.
                    if (notes) repeat(it.pagesCreated - pagesNotees) { note(ToneGenerator.TONE_PROP_BEEP, 120) }
                    pagesNotees = it.pagesCreated
                }
            }.also { enCours.forEach(zoomByCaptureId::remove) }
        } catch (e: Exception) {
            Log.e(tag, "Traitement des photos", e)
            null
        } finally {
            // The finally stops the sound loop, plays the closing tone when notes are on, and
            // recounts the Lite quota, even after a failure.
            son?.stopScannerLoopWithFadeOut()
            // L'accord de fin : deux fréquences à la fois.
            if (notes) note(ToneGenerator.TONE_DTMF_A, 500)
            Lite.recompter(context)
        }
    }

    /** La boucle du son de traitement réglé ; aucune en silence. */
    private fun sonDeTraitement(): AudioFeedbackManager? {
        // The when covers all four settings: SCANNER and SILENCE return directly, and the other
        // two fall through to the file copy.
        val son = when (Reglages.sonTraitement) {
            Reglages.SonTraitement.PETITES_MAINS -> R.raw.petites_mains
            Reglages.SonTraitement.CROSSBAR -> R.raw.crossbar
            Reglages.SonTraitement.SCANNER -> return context.createAudioFeedback().build()
            Reglages.SonTraitement.SILENCE -> return null
        }
        // Le lecteur prend les autres sons par un fichier : la ressource y est copiée.
        val fichier = File(context.cacheDir, "son_traitement_${Reglages.sonTraitement.name}.wav")
        // Each sound is copied only once; later runs reuse the cached file.
        if (!fichier.exists()) context.resources.openRawResource(son).use { e -> fichier.outputStream().use { e.copyTo(it) } }
        return context.createAudioFeedback().audioPath(fichier.path).build()
    }

    // Notes de progression, jouées l'une après l'autre sur le fil principal.
    private val tonalitesCreees = lazy { runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull() }
    private val tonalites by tonalitesCreees
    @Volatile private var prochaineNote = 0L

    private fun note(ton: Int, ms: Int) {
        // Notes are queued, each starting at the later of now and the end of the previous note
        // plus 60 ms. For example, three 120 ms beeps requested at 1000 play at 1000, 1180 and
        // 1360.
        val quand = maxOf(SystemClock.uptimeMillis(), prochaineNote)
        prochaineNote = quand + ms + 60
        // The note is skipped if the activity was destroyed before its time came.
        principal.postAtTime({ if (lifecycle.currentState != Lifecycle.State.DESTROYED) tonalites?.startTone(ton, ms) }, quand)
    }

    init {
        // The sounds are released along with the activity's lifecycle.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                sons.release()
                // Released only if a note created it.
                if (tonalitesCreees.isInitialized()) tonalites?.release()
            }
        })
    }

    private fun signalerBilan(resultat: BatchProcessor.BatchResult, auto: Boolean) {
        // Per-capture lists are flattened into one list across all captures, and each callback
        // fires only when that list is non-empty.
        resultat.discardedByCapture.values.flatten().takeIf { it.isNotEmpty() }?.let { onCaptureDiscarded?.invoke(it, auto) }
        resultat.framingWarningsByCapture.values.flatten().takeIf { it.isNotEmpty() }?.let { onFramingWarning?.invoke(it, auto) }
        // An empty candidate list leaves the previous candidates in place.
        if (resultat.illustrationCandidates.isNotEmpty()) updateIllustrationCandidates(resultat.illustrationCandidates)
    }

    private fun majAttente(n: Int) {
        capturesEnAttente = n
        // Every count change goes through here, so the UI callback follows capturesEnAttente.
        onPendingBatchCountChanged?.invoke(n)
    }

    /**
     * Calibrated means the master crop differs from a default FramingConfig's; while they are
     * equal, enregistrer skips the occlusion and drift checks.
     */
    private fun cadrageCalibre() = FramingManager.config.masterCrop != FramingManager.FramingConfig().masterCrop

    // ---------------------------------------------------------------- photos uniques

    /** Photo de la couverture ; null si elle échoue. */
    fun captureCouverture(surPhoto: (Bitmap?) -> Unit) = photoUnique(surPhoto) { surPhoto(null) }

    /**
     * Direct reading and framing analysis ignore failures, so their callback simply never runs.
     */
    fun captureForDirectReading(surPhoto: (Bitmap) -> Unit) = photoUnique(surPhoto) {}

    fun captureForFramingAnalysis(surPhoto: (Bitmap) -> Unit) = photoUnique(surPhoto) {}

    private fun photoUnique(surPhoto: (Bitmap) -> Unit, surEchec: () -> Unit) {
        // With no bound camera, the request fails at once without taking a picture.
        if (!cameraActive) { surEchec(); return }
        prendre({ jpeg, rotation ->
            lifecycleScope.launch {
                // runCatching turns an undecodable JPEG, which makes droite throw, into the
                // failure path.
                val bmp = withContext(Dispatchers.Default) { runCatching { droite(jpeg, rotation) }.getOrNull() }
                if (bmp != null) surPhoto(bmp) else surEchec()
            }
        }, surEchec)
    }

    /** Une photo en JPEG, rendue sur le fil principal avec sa rotation. */
    private fun prendre(surJpeg: (ByteArray, Int) -> Unit, surEchec: () -> Unit) {
        // The callback runs on the main executor, so surJpeg and surEchec are called on the main
        // thread.
        imageCapture.takePicture(executeurPrincipal, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val rotation = image.imageInfo.rotationDegrees
                val jpeg = try {
                    if (image.format == ImageFormat.JPEG) {
                        // duplicate and rewind read the whole plane from its start without moving
                        // the original buffer's position.
                        val b = image.planes[0].buffer.duplicate().apply { rewind() }
                        ByteArray(b.remaining()).also { b.get(it) }
                    } else ByteArrayOutputStream().also { image.toBitmap().compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
                } catch (e: Exception) {
                    Log.e(tag, "Lecture de la photo", e)
                    null
                } finally {
                    // The proxy is closed before the callback runs, which is why the bytes are
                    // copied out first.
                    image.close()
                }
                if (jpeg != null) surJpeg(jpeg, rotation) else surEchec()
            }

            override fun onError(exception: ImageCaptureException) {
                Log.e(tag, "Photo impossible", exception)
                surEchec()
            }
        })
    }

    /** Le JPEG décodé et redressé de [rotation] degrés. */
    private fun droite(jpeg: ByteArray, rotation: Int): Bitmap {
        // Throws when decoding fails; photoUnique catches this, and in enregistrer the try in
        // prendrePhoto logs it and reports the failure.
        val brut = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: error("JPEG illisible")
        return redresse(brut, rotation)
    }

    /** [brut] tourné de [rotation] degrés. */
    private fun redresse(brut: Bitmap, rotation: Int): Bitmap {
        if (rotation == 0) return brut
        // The bitmap is rotated with filtering, and createBitmap shifts the result into positive
        // coordinates, so a 90-degree turn makes a W × H image H × W.
        return Bitmap.createBitmap(brut, 0, 0, brut.width, brut.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
    }
}
