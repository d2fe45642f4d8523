package org.belvinex.ocr

import android.content.Context
import com.google.gson.Gson
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.sync.Mutex
import org.belvinex.db.PageEntity

object BatchProcessor {

    const val CONSERVER_IMAGES_BRUTES = true
    private const val PAGE_IMAGE_JPEG_QUALITY = 80
    private const val PAGE_IMAGE_MAX_DIMENSION = 1600
    private const val SEUIL_QUASI_BLANC = 225
    private const val TOLERANCE_CASSE = 0.2f
    private const val VERIFICATION_LABO = false

    @Volatile
    private var capturePrioritaire: Int? = null
    private var lastAcceptedPageNum: Int? = null
    private var lastTitleLeft: String? = null
    private var lastTitleRight: String? = null
    private var sessionBookRefLineHeight: Int? = null

    private val tag = "testOCRBatchProcessor"
    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val gson = Gson()

    // Détecte un marqueur de note en début de ligne :
    //   - lettre isolée ou nombre de 1 à 2 chiffres, point facultatif, puis espace ;
    //   - astérisque suivi d'un espace.
    // 3+ chiffres ou ligne normale : pas de match.
    private val footnoteMarkerRegex = Regex("^([a-zA-Z]|\\d{1,2})\\.?\\s|^\\*\\s")

    // Sérialise les traitements par lots.
    private val verrouTraitement = Mutex()

    private val reprisesRefusees = CopyOnWriteArrayList<Triple<Int, Int, Int>>()

    private val pagesEcartees = CopyOnWriteArrayList<Pair<PageEntity, PageEntity>>()

    /** Perspectives cumulées sur la session courante, par livre. */
    private class SommePerspective(var sumDy2: Double = 0.0, var sumDyDc: Double = 0.0, var count: Int = 0)
    private val sessionPerspectiveParLivre = mutableMapOf<Int, SommePerspective>()

    // Caractères que l'OCR confond avec un « I ».
    private val I_MAL_LU = setOf('1', '|', '!')

    suspend fun processPendingCaptures(
        context: Context,
        zoomByCapture: Map<Int, Float> = emptyMap(),
        onProgress: ((OcrProgress) -> Unit)? = null
    ): BatchResult {
        // Locking before the try means unlock runs only once the lock is really held. Concurrent
        // calls suspend here and run one after another, never overlapping.
        verrouTraitement.lock()
        try {
            return traiterLesCaptures(context, zoomByCapture, onProgress)
        } finally {
            // Chrono.termine() has its own try so that a throw from it still reaches unlock;
            // otherwise the mutex would stay held and every later call would suspend forever.
            try {
                Chrono.termine()
            } finally {
                verrouTraitement.unlock()
            }
        }
    }
}
