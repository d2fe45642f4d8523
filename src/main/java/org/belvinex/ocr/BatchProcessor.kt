package org.belvinex.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import org.belvinex.FrenchFixer
import org.belvinex.Reglages
import org.belvinex.db.AppDatabase
import org.belvinex.db.BookEntity
import org.belvinex.db.CAPTURE_STATUS_PENDING_BATCH
import org.belvinex.db.CaptureEntity
import org.belvinex.db.PageEntity
import org.belvinex.storage.ImageCompressionManager

// --- CŒUR DU SYSTÈME : LE PILOTE (BATCH PROCESSOR) ---

/**
 * L'orchestrateur principal.
 * Il coordonne le traitement des photos capturées et l'interaction avec la base de données.
 */
object BatchProcessor {

    const val CONSERVER_IMAGES_BRUTES = true
    private const val PAGE_IMAGE_JPEG_QUALITY = 80
    private const val PAGE_IMAGE_MAX_DIMENSION = 1600
    private const val SEUIL_QUASI_BLANC = 225
    private const val TOLERANCE_CASSE = 0.2f
    private const val VERIFICATION_LABO = false

    @Volatile
    private var capturePrioritaire: Int? = null
    private val lastAcceptedPageNum = mutableMapOf<Int, Int>()   // par livre
    private var lastTitleLeft: String? = null
    private var lastTitleRight: String? = null
    private var sessionBookRefLineHeight: Int? = null

    private val tag: String = JournalMesures.tag(BatchProcessor::class.java)
    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val gson = Gson()

    // Détecte un marqueur de note en début de ligne :
    //   - lettre isolée ou nombre de 1 à 2 chiffres, point facultatif, puis espace ;
    //   - astérisque suivi d'un espace.
    // 3+ chiffres ou ligne normale : pas de match.
    private val footnoteMarkerRegex = Regex("^([a-zA-Z]|\\d{1,2})\\.?\\s|^\\*\\s")

    // Sérialise les traitements par lots.
    private val verrouTraitement = Mutex()

    /** Reprises de la capture prioritaire non retenues : page, longueur refusée, longueur gardée. */
    private val reprisesRefusees = CopyOnWriteArrayList<Triple<Int?, Int, Int>>()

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

    /**
     * Boucle du lot : chaque capture en ATTENTE (la capture prioritaire d'abord, puis par id)
     * passe par [processCapture] ; une capture en échec passe en ERREUR_LECTURE sans arrêter
     * les suivantes. Puis, pour chaque livre touché, les passes de fin de lot : doublons,
     * numéros interpolés, titres lissés, perspective, format de page, pages manquantes et
     * illustrations candidates.
     */
    private suspend fun traiterLesCaptures(
        context: Context,
        zoomByCapture: Map<Int, Float>,
        onProgress: ((OcrProgress) -> Unit)?
    ): BatchResult {
        val db = AppDatabase.getDatabase(context)
        val prioritaire = capturePrioritaire
        val enAttente = db.captureDao().getAllCaptures()
            .filter { it.status == CAPTURE_STATUS_PENDING_BATCH }
            .sortedWith(compareBy({ it.id != prioritaire }, { it.id }))
        val ecartees = LinkedHashMap<Int, List<PageEntity>>()
        val avertissements = LinkedHashMap<Int, List<String>>()
        if (enAttente.isEmpty()) return BatchResult(ecartees, avertissements)

        val debut = System.currentTimeMillis()
        val total = enAttente.size
        Reglages.init(context)
        JournalMesures.ouvrirSeance(context, listOf(
            "lot de $total capture(s)", "SEUIL_QUASI_BLANC=$SEUIL_QUASI_BLANC",
            "TOLERANCE_CASSE=$TOLERANCE_CASSE", "papierTransparent=${Reglages.papierTransparent}",
        ))
        try {
            var pagesCreees = 0
            val livres = LinkedHashSet<Int>()
            for ((i, capture) in enAttente.withIndex()) {
                Chrono.debutCapture(capture.id, i + 1, total)
                try {
                    val alertes = processCapture(context, capture, zoomByCapture[capture.id] ?: 1.0f)
                    if (alertes.isNotEmpty()) avertissements[capture.id] = alertes
                    pagesCreees += db.pageDao().getPagesByCapture(capture.id).size
                } catch (e: Exception) {
                    Log.e(tag, "capture ${capture.id} : lecture impossible", e)
                    JournalMesures.ligne(tag, "capture ${capture.id} ERREUR : ${e.message}")
                    db.captureDao().insertCapture(capture.copy(status = "ERREUR_LECTURE"))
                }
                Chrono.finCapture(tag)
                livres += capture.bookId
                // The last capture is reported once the end-of-batch passes are done.
                if (i < total - 1) {
                    onProgress?.invoke(OcrProgress(total - i - 1, i + 1, total, pagesCreees, emptySet(), debut))
                }
            }

            // Passes de fin de lot, livre par livre.
            val compteur = Ref.IntRef()
            val marque = Ref.LongRef().apply { element = System.currentTimeMillis() }
            val etapes = (livres.size * 4).toFloat()
            val idsDuLot = enAttente.map { it.id }.toSet()
            val manquants = sortedSetOf<Int>()
            val candidates = mutableListOf<PageEntity>()
            for (bookId in livres) {
                resolveDuplicatesForBook(context, bookId).groupBy { it.captureId }
                    .forEach { (captureId, pages) -> ecartees[captureId] = (ecartees[captureId] ?: emptyList()) + pages }
                etapeFin(compteur, marque, etapes, "Recherche des doublons", "doublons livre $bookId")

                interpolateAndSaveMissingPageNumbers(context, bookId)
                smoothTitlesForBook(context, bookId)
                etapeFin(compteur, marque, etapes, "Numérotation des pages", "numeros et titres livre $bookId")

                updatePerspectiveCalibration(context, bookId)
                sessionPerspectiveParLivre.remove(bookId)
                val livre = db.libraryDao().getBookById(bookId)
                val captures = db.captureDao().getCapturesByBook(bookId)
                if (livre != null) {
                    detectPageFormatMetadata(context, bookId, livre, captures.size, emptyMap())?.let { detecte ->
                        val ancien = PageFormatMetadata.fromJson(livre.pageFormatMetadataJson) ?: PageFormatMetadata()
                        val fusionne = ancien.copy(
                            folioPairPatternConfirmed = detecte.folioPairPatternConfirmed,
                            capturesAnalyzed = detecte.capturesAnalyzed,
                            lastAnalyzedAt = detecte.lastAnalyzedAt,
                        )
                        db.libraryDao().updateBook(livre.copy(pageFormatMetadataJson = PageFormatMetadata.toJson(fusionne)))
                    }
                }
                etapeFin(compteur, marque, etapes, "Format des pages", "perspective et format livre $bookId")

                // Pages manquantes : les trous entre les folios lus par ce lot, absents du livre.
                val pagesLivre = db.pageDao().getPagesByBook(bookId)
                val numerosLivre = pagesLivre.mapNotNull { numeroDe(it) }.toSet()
                val numerosLot = pagesLivre.filter { it.captureId in idsDuLot }.mapNotNull { numeroDe(it) }
                val trous = if (numerosLot.isEmpty()) emptySet()
                    else (numerosLot.min()..numerosLot.max()).filter { it !in numerosLivre }.toSet()
                if (trous.isNotEmpty()) {
                    manquants += trous
                    db.libraryDao().getBookById(bookId)?.let { l ->
                        db.libraryDao().updateBook(l.copy(missingPagesJson = MissingPageManager.mergeMissingPages(l.missingPagesJson, trous)))
                    }
                }
                // La recherche des illustrations, plus longue, se fait si elle est réglée.
                if (Reglages.rechercheIllustrations) candidates += IllustrationManager.detectIllustrationCandidates(
                    pagesLivre.filter { it.captureId in idsDuLot })
                etapeFin(compteur, marque, etapes, "Recherche des illustrations", "illustrations livre $bookId")
            }
            onProgress?.invoke(OcrProgress(0, total, total, pagesCreees, manquants, debut))
            Chrono.finDeLot("Lot terminé", 1f)
            return BatchResult(ecartees, avertissements, candidates)
        } finally {
            JournalMesures.fermerSeance()
        }
    }

    /**
     * Une demi-page de la capture : la page aplatie par BandesAvantOcr si elle existe, sinon
     * la moitié de la photo de son côté de la gouttière. La piste du côté est close au chrono.
     */
    private fun traiterDemiPage(
        context: Context,
        capture: CaptureEntity,
        cote: String,
        bitmap: Bitmap,
        page: BandesAvantOcr.Page?,
        blocs: List<Text.TextBlock>,
        gouttiere: Int,
        pitch: (Int) -> Float,
    ): DemiPageResult {
        try {
            if (page != null) return traiterDemiPageAplatie(context, page, cote, capture.id)
            // The right half starts at the gutter and spans the remaining width.
            val x0 = if (cote == "GAUCHE") 0 else gouttiere
            val largeur = if (cote == "GAUCHE") gouttiere else bitmap.width - gouttiere
            return traiterDemiPageProduction(context, bitmap, cote, blocs, x0, largeur,
                "capture ${capture.id}", capture.id, pitch)
        } finally {
            Chrono.finPiste(cote)
        }
    }

    /**
     * Lecture d'une demi-page : le corps est séparé des hors texte (folios, titre courant,
     * notes) par GeometriePage ; chaque ligne du corps est mesurée (casse, gras, italique,
     * tiret de dialogue, mise en page), les coupures sont recollées, les lignes fondues,
     * les mots corrigés, puis les lignes sont regroupées en paragraphes. La page est
     * reconstituée ligne à ligne, redressée, et enregistrée. Les boîtes restent dans le
     * repère de [bitmap] ; [x0] et [largeur] bornent la demi-page.
     */
    internal fun traiterDemiPageProduction(
        context: Context,
        bitmap: Bitmap,
        cote: String,
        blocs: List<Text.TextBlock>,
        x0: Int,
        largeur: Int,
        etiquette: String,
        captureId: Int,
        coefficientAt: (Int) -> Float = ::coefficientParDefaut,
        modeRapide: Boolean = false,
        construireVerify: Boolean = false,
        page: BandesAvantOcr.Page? = null,
    ): DemiPageResult {
        Chrono.etape("analyse $cote", "Analyse de la page", cote)
        val titre = "$etiquette $cote"
        val blocsTries = blocs.filter { it.boundingBox != null }.sortedBy { it.boundingBox!!.top }
        val lignes = blocsTries.flatMap { b -> b.lines.filter { it.boundingBox != null } }
            .sortedBy { centreVerticalLigne(it) }
        if (lignes.isEmpty()) {
            JournalMesures.ligne(tag, "$titre : aucune ligne lue")
            return DemiPageResult("", 0f, emptyList(), "", emptyList(), null)
        }
        val largeurMaxLigne = lignes.maxOf { it.boundingBox!!.width() }
        val releve = GeometriePage.horsTexte(blocsTries, lignes, largeurMaxLigne, 0.5f, titre)
        (releve.folios + releve.titres + releve.notes).forEach { JournalMesures.ligne(tag, "$titre HORS TEXTE ${it.rendu()}") }
        GeometriePage.internesRemarquables(blocsTries, releve, largeurMaxLigne, 0.5f)
            .forEach { JournalMesures.ligne(tag, "$titre INTERNE ${it.rendu()}") }

        // Un bloc du bas qui commence par un appel de note est une note, même à la casse du corps.
        val (notesBas, titres) = releve.titres.partition { it.cause == "le bas" && footnoteMarkerRegex.containsMatchIn(it.texte) }
        val notes = releve.notes + notesBas
        // Un grand numéro (plus de deux fois la casse du corps) est un numéro de chapitre.
        val (foliosRejetes, folios) = releve.folios.partition { releve.casseCorps > 0 && it.casse > 2 * releve.casseCorps }
        val horsCorps = (folios + foliosRejetes + titres + notes).map { it.boite }
        val corps = lignes.filter { l -> horsCorps.none { Rect(it).contains(l.boundingBox!!) } }
        val headerText = titres.filter { it.cause == "le haut" }.joinToString(" ") { texteHorsTexte(it) }
        val footnoteText = notes.joinToString("\n") { texteHorsTexte(it) }.ifBlank { null }
        val blocDeLigne = HashMap<Text.Line, Text.TextBlock>()
        for (b in blocsTries) for (l in b.lines) blocDeLigne[l] = b

        // Mesures de chaque ligne du corps.
        Chrono.etape("mise en page $cote", "Mise en page", cote)
        val casses = MesureCasse.mesurer(corps, bitmap)
        // Page aplatie : ses mots sont placés sur l'image présentée, qui devient l'image de la page.
        val presentee = page?.let { resultatPresente(it, corps) }
        presentee?.let { JournalMesures.ligne(tag, "$titre PRESENTATION ${it.detail}") }
        val tirets = DetectionTiret.analyser(bitmap, corps)
        val italiques = if (modeRapide) emptyMap() else DetectionItalique.analyser(bitmap, corps)
        val refGras = if (modeRapide) null else DetectionGras.calculerReference(bitmap, corps)
        val miseEnPage = MesureMiseEnPage.mesurer(corps)
        JournalMesures.ligne(tag, MesureMiseEnPage.rapport(titre, corps, miseEnPage))
        var lignesPage = corps.map { l ->
            val b = l.boundingBox!!
            val cle = MesureCasse.cle(l)
            val ratio = casses[cle]?.ratio
            val taille = when {
                ratio == null -> Taille.NORMAL
                ratio > 1f + TOLERANCE_CASSE -> Taille.GROS
                ratio < 1f - TOLERANCE_CASSE -> Taille.PETIT
                else -> Taille.NORMAL
            }
            val gras = refGras?.let { DetectionGras.evaluer(bitmap, l, blocDeLigne[l]?.lines?.size == 1, it) }
            val italique = italiques[cle]
            // Un tiret de dialogue vu dans l'image mais absent du texte est rétabli.
            val texte = if (tirets[cle] != null && DetectionTiret.normaliserDebut(l.text) == l.text) "\u2013 ${l.text}"
                else DetectionTiret.normaliserDebut(l.text)
            LayoutLine(
                texte, b.top, b.bottom, b.left - x0, b.right - x0, taille,
                accentue = gras?.gras ?: false,
                motsAccentues = gras?.let { if (it.blocCourt) l.elements.size else it.motsTete } ?: 0,
                italique = italique?.italique ?: false,
                motsItaliques = italique?.let { if (it.ligneEntiere) l.elements.indices.toList() else it.motsItaliques } ?: emptyList(),
                mots = presentee?.mots?.get(cle) ?: l.elements.mapNotNull { e ->
                    e.boundingBox?.let { AplatissementPage.MotImage(e.text, it.left - x0, it.top, it.right - x0, it.bottom) }
                },
                motsLargeurImage = presentee?.bitmap?.width ?: largeur,
            )
        }
        // Début de paragraphe de chaque ligne, avant les recollages qui en retirent.
        val debuts = corps.mapIndexed { i, l ->
            i == 0 || miseEnPage[MesureCasse.cle(l)]?.debutParagraphe ?: (blocDeLigne[l] !== blocDeLigne[corps[i - 1]])
        }
        val debutParLigne = HashMap<Pair<Int, Int>, Boolean>()
        lignesPage.forEachIndexed { i, l -> debutParLigne[l.top to l.left] = debuts[i] }
        Cesure.recollerLignes(lignesPage)?.let { (recollees, journal) ->
            lignesPage = recollees
            journal.forEach { JournalMesures.ligne(tag, "$titre $it") }
        }
        val fusion = FusionLignes.nettoyer(lignesPage)
        if (fusion.modifie) {
            lignesPage = fusion.lignes
            fusion.detail.forEach { JournalMesures.ligne(tag, "$titre $it") }
        }
        lignesPage = lignesPage.map { it.copy(text = CorrecteurLexique.corriger(it.text)) }

        // Paragraphes : une ligne qui ouvre un paragraphe commence un bloc.
        val paragraphes = mutableListOf<MutableList<LayoutLine>>()
        for (l in lignesPage) {
            if (paragraphes.isEmpty() || debutParLigne[l.top to l.left] == true) paragraphes.add(mutableListOf())
            paragraphes.last().add(l)
        }
        val hauteurPage = bitmap.height.toFloat()
        val layout = paragraphes.map { p ->
            LayoutBlock(
                Guillemets.paragraphe(Cesure.recollerTexte(p.joinToString("\n") { texteDeLigne(it) })).replace('\n', ' '),
                p.minOf { it.top }, p.maxOf { it.bottom }, p.minOf { it.left }, p.maxOf { it.right },
                yRatioFullPage = p.minOf { it.top } / hauteurPage,
                lines = p,
            )
        }
        val bodyText = layout.joinToString("\n") { it.text }
        val confiances = corps.mapNotNull { l -> l.confidence.takeIf { it > 0f } }
        val confidence = if (confiances.isEmpty()) 0f else confiances.average().toFloat()

        // Page reconstituée : chaque ligne redressée sur un canevas blanc de la demi-page.
        Chrono.etape("redressement $cote", "Redressement", cote)
        val largeurCanevas = largeur.coerceIn(1, bitmap.width)
        val pixels = creerTableauPixels(largeurCanevas, bitmap)
        for (l in lignes) redresserLigneSurCanevas(bitmap, l, x0, largeurCanevas, bitmap.height, pixels, coefficientAt)
        val reconstituee = Bitmap.createBitmap(pixels, largeurCanevas, bitmap.height, Bitmap.Config.ARGB_8888)
        val echantillons = if (releve.casseCorps > 0) {
            extraireEchantillonsPerspective(blocsTries, releve.xGauche, releve.xDroit, largeur, releve.casseCorps)
        } else emptyList()

        Chrono.etape("enregistrement $cote", "Enregistrement", cote)
        val chemin = when {
            captureId <= 0 -> null
            presentee != null -> saveProcessedPageImage(context, presentee.bitmap, captureId, cote)
            else -> saveReconstructedPageImage(context, reconstituee, captureId, cote)
        }
        presentee?.bitmap?.recycle()
        if (VERIFICATION_LABO && captureId > 0) {
            saveMappingOutput(context, captureId, cote,
                Mapping.genererMultiCouches(largeurCanevas, bitmap.height, corps, bitmap, titre, x0))
        }
        reconstituee.recycle()
        val verify = if (construireVerify) {
            // Built on the whole photo, then cut to the half page so that it starts at its own x = 0.
            val entiere = Mapping.genererVerificationMots(bitmap, corps)
            val gauche = x0.coerceIn(0, entiere.width - 1)
            Bitmap.createBitmap(entiere, gauche, 0, largeurCanevas.coerceAtMost(entiere.width - gauche), entiere.height)
                .also { if (it !== entiere) entiere.recycle() }
        } else null
        JournalMesures.ligne(tag, "$titre : ${corps.size} ligne(s) de corps, ${layout.size} paragraphe(s), " +
            "folios ${folios.map { it.valeur }}, titre \"$headerText\"")
        return DemiPageResult(
            bodyText, confidence, layout, headerText,
            folios.map { FolioCandidat(it.valeur, Rect(it.boite)) }, footnoteText,
            reconstructedImagePath = chemin,
            perspectiveSamples = echantillons,
            bitmapVerify = verify,
            foliosRejetes = foliosRejetes.map { FolioCandidat(it.valeur, Rect(it.boite)) },
        )
    }

    /**
     * Contrôle des folios d'une capture contre le format de page appris du livre : quand la
     * parité (gauche paire, droite impaire) est confirmée, un folio qui la contredit, ou une
     * paire qui ne se suit pas, donne un avertissement.
     */
    private suspend fun validatePageFormatOnResume(context: Context, bookId: Int, folioGauche: Int?, folioDroite: Int?): List<String> {
        val livre = AppDatabase.getDatabase(context).libraryDao().getBookById(bookId) ?: return emptyList()
        val format = PageFormatMetadata.fromJson(livre.pageFormatMetadataJson) ?: return emptyList()
        if (!format.folioPairPatternConfirmed) return emptyList()
        val alertes = mutableListOf<String>()
        if (folioGauche != null && folioGauche % 2 != 0) alertes.add("Folio gauche impair ($folioGauche) : ce livre a ses pages paires à gauche")
        if (folioDroite != null && folioDroite % 2 == 0) alertes.add("Folio droit pair ($folioDroite) : ce livre a ses pages impaires à droite")
        if (folioGauche != null && folioDroite != null && folioDroite != folioGauche + 1) {
            alertes.add("Folios non consécutifs : $folioGauche (gauche) / $folioDroite (droite)")
        }
        return alertes
    }

    /** Coefficient d'étirement vertical sans calibration de perspective : aucun étirement. */
    private fun coefficientParDefaut(y: Int): Float = 1f

    /** Pixel de fond : luminance au moins [SEUIL_QUASI_BLANC]. */
    private fun estQuasiBlanc(pixel: Int): Boolean {
        val l = (((pixel shr 16) and 0xFF) * 299 + ((pixel shr 8) and 0xFF) * 587 + (pixel and 0xFF) * 114) / 1000
        return l >= SEUIL_QUASI_BLANC
    }

    /** Ordre des pages d'un livre : par capture, puis la gauche avant la droite. */
    private fun cleTriPrincipale(p: PageEntity): Int = p.captureId
    private fun cleTriSecondaire(p: PageEntity): Int = if (p.side == "DROITE") 1 else 0

    /** Fin d'un lot : journalise le temps écoulé depuis [markMillis] et publie la progression. */
    private fun etapeFin(
        counter: Ref.IntRef, markMillis: Ref.LongRef, total: Float,
        prenom: String?, tempsParesseux: String
    ) {
        // The counter is incremented before the ratio is taken: the 3rd of 4 lots reports 0.75.
        counter.element++
        Chrono.surEtape?.invoke()
        val maintenant = System.currentTimeMillis()
        JournalMesures.ligne(tag, "FIN DE LOT : $tempsParesseux ${maintenant - markMillis.element} ms")
        // Resetting the mark makes the next lot measure only its own time.
        markMillis.element = maintenant
        // Capped at 0.95, so no lot ever reports full completion, including when total is 0.
        if (prenom != null) Chrono.finDeLot(prenom, (counter.element / total).coerceAtMost(0.95f))
    }

    /**
     * Bascule les captures brutes (BRUT) du livre en ATTENTE au lieu de les supprimer.
     * Une erreur sur une capture est journalisée sans interrompre les suivantes.
     */
    suspend fun cleanupPreviousSessionRawFiles(context: Context, bookId: Int) {
        val db = AppDatabase.getDatabase(context)
        val brutCaptures = db.captureDao().getCapturesByBook(bookId)
            .filter { it.status == "BRUT" }

        if (brutCaptures.isEmpty()) return

        Log.i(
            tag,
            "cleanupPreviousSessionRawFiles : ${brutCaptures.size} capture(s) BRUT récupérée(s) vers " +
                "ATTENTE (livre $bookId), au lieu d'être supprimées"
        )

        for (capture in brutCaptures) {
            try {
                // The copy keeps the capture id and changes only the status.
                db.captureDao().insertCapture(capture.copy(status = "ATTENTE"))
            } catch (e: Exception) {
                Log.e(tag, "Erreur récupération capture BRUT -> ATTENTE (id=${capture.id})", e)
            }
        }
    }

    /**
     * Lissage des titres de page d'un livre, séparément pour chaque côté (GAUCHE/DROITE),
     * les pages étant triées par capture puis par côté. Rien n'est fait sous 5 pages.
     *  1. Un titre isolé, encadré par deux titres identiques et non vides, est remplacé
     *     par ce titre.
     *  2. Sinon, un titre non vide contenu (sans tenir compte de la casse) dans le titre
     *     précédent, plus long d'au moins 4 caractères, est complété par ce dernier.
     */
    private suspend fun smoothTitlesForBook(context: Context, bookId: Int) {
        val db = AppDatabase.getDatabase(context)
        val allPages = db.pageDao().getPagesByBook(bookId)
            .sortedWith(compareBy({ it.captureId }, { it.side == "DROITE" }))

        if (allPages.size < 5) return

        val toUpdate = mutableListOf<PageEntity>()

        for (side in listOf("GAUCHE", "DROITE")) {
            val pagesForSide = allPages.filter { it.side == side }
            // Each side needs its own 5 pages, even when the book as a whole has enough.
            if (pagesForSide.size < 5) continue

            // Neighbours are read from the unmodified list, so a title corrected here is still
            // seen with its old value as the previous title of the next page.
            for (i in 1 until pagesForSide.size - 1) {
                val prevPage = pagesForSide[i - 1].headerText
                val currentPage = pagesForSide[i].headerText // La page isolée potentiellement fausse
                val nextPage = pagesForSide[i + 1].headerText

                // Cas 1 : Le "Sandwich" de A
                if (currentPage != prevPage && prevPage == nextPage && prevPage.isNotBlank()) {
                    Log.i(tag, "Lissage titre ($side) : '$currentPage' remplacé par '$prevPage' (intrus isolé)")
                    toUpdate.add(pagesForSide[i].copy(headerText = prevPage))
                    // A replaced title skips the inclusion check.
                    continue
                }

                // Cas 2 : Le "Sandwich" de B (Inclusion)
                if (currentPage.isNotBlank() && prevPage.isNotBlank()) {
                    // The previous title must be at least 4 characters longer: "Chap" (4) is
                    // completed by "Chapitre" (8 > 7), but not by "Chapit" (6).
                    val isIncluded = prevPage.contains(currentPage, ignoreCase = true) &&
                            prevPage.length > currentPage.length + 3

                    if (isIncluded) {
                        Log.i(tag, "Lissage titre ($side) : '$currentPage' complété en '$prevPage' (inclusion)")
                        toUpdate.add(pagesForSide[i].copy(headerText = prevPage))
                    }
                }
            }
        }

        // Application effective des corrections.
        toUpdate.forEach { db.pageDao().updatePage(it) }
        if (toUpdate.isNotEmpty()) {
            Log.i(tag, "Lissage terminé : ${toUpdate.size} titre(s) corrigé(s) pour le livre $bookId")
        }
    }

    /**
     * Interpole les numéros de page manquants du livre et enregistre ceux qui
     * changent ; renvoie le nombre de pages mises à jour.
     */
    suspend fun interpolateAndSaveMissingPageNumbers(context: Context, bookId: Int): Int {
        val db = AppDatabase.getDatabase(context)
        val pages = db.pageDao().getPagesByBook(bookId)
        val captures = db.captureDao().getCapturesByBook(bookId)
        // Maps capture id to its timestamp as a Long; PageSorter uses it to order pages.
        val orderMap = captures.associate { it.id to it.timestamp.toLong() }
        val pageById = pages.associateBy { it.id }
        val validees = PageSorter.validatePageNumbers(pages, orderMap)
        val pagesAvecInterpolation = PageSorter.interpolatePageNumbers(validees)
        var count = 0
        // Ne persiste que les numéros qui changent ; une proposition < 1
        // (ancre fausse en amont) est refusée sans rien écrire.
        pagesAvecInterpolation.forEach { p ->
            val interp = p.confirmedPageNum
            if (interp != null && interp < 1) {
                android.util.Log.w(tag, "interpolateAndSaveMissingPageNumbers : page id=${p.id} " +
                        "capture=${p.captureId} côté=${p.side} : proposition $interp REFUSÉE " +
                        "(numéro de page < 1) — ancre fausse en amont")
                return@forEach
            }
            // Proposals for pages absent from the loaded list are skipped.
            val original = pageById[p.id] ?: return@forEach
            if (p.confirmedPageNum != original.confirmedPageNum) {
                // A failing update is logged and the loop continues; that page is not counted.
                try {
                    android.util.Log.i(tag, "interpolateAndSaveMissingPageNumbers : page id=${p.id} " +
                        "capture=${p.captureId} côté=${p.side} : ${original.confirmedPageNum} -> ${p.confirmedPageNum}")
                    val updated = db.pageDao().updatePage(p)
                    // Only an update touching exactly one row counts toward the returned total.
                    if (updated == 1) {
                        count++
                    } else {
                        android.util.Log.w(tag, "interpolateAndSaveMissingPageNumbers : updatePage a retourné $updated ligne(s) modifiée(s) (attendu 1) pour page id=${p.id}")
                    }
                } catch (e: Exception) {
                    android.util.Log.e(tag, "interpolateAndSaveMissingPageNumbers : échec updatePage pour page id=${p.id} capture=${p.captureId} côté=${p.side}", e)
                }
            }
        }
        android.util.Log.i(tag, "interpolateAndSaveMissingPageNumbers : $count page(s) mise(s) à jour pour le livre $bookId")
        return count
    }

    fun getCapturePrioritaire() = capturePrioritaire

    fun setCapturePrioritaire(captureId: Int?) {
        capturePrioritaire = captureId
    }

    /**
     * Returns the live shared list, not a copy.
     */
    fun getReprisesRefusees(): CopyOnWriteArrayList<Triple<Int?, Int, Int>> = reprisesRefusees

    fun getPagesEcartees(): CopyOnWriteArrayList<Pair<PageEntity, PageEntity>> = pagesEcartees

    /**
     * Snapshots the list before clearing it so files are deleted outside the shared list. Only the
     * first page of each pair loses its image and illustration files. Delete failures are ignored.
     */
    fun oublierEcartees() {
        val copie = pagesEcartees.toList()
        pagesEcartees.clear()
        copie.forEach { (p, _) ->
            listOfNotNull(p.pageImagePath, p.illustrationPath).forEach { path ->
                runCatching { java.io.File(path).delete() }
            }
        }
    }

    // =========================================================
    // REPRISE
    // =========================================================

    /**
     * Enregistre quand même les pages gardées des paires écartées : chaque page écartée est
     * supprimée si elle existe encore dans sa capture, puis la page gardée est insérée comme
     * nouvelle page. Renvoie l'id de la page à montrer et le message à afficher.
     */
    suspend fun forcerReprise(context: Context, pageLue: PageEntity): ResultatReprise {
        val database = AppDatabase.getDatabase(context)
        
        // 1. Récupérer les paires écartées (copie puis vidage)
        val losers = pagesEcartees.toList()
        pagesEcartees.clear()

        if (losers.isEmpty()) {
            return ResultatReprise(pageLue.id, "Rien à enregistrer : reprenez la photo, ou annulez.", false)
        }
        
        // 2. Numéro effectif de la page lue
        val boutonIndex = pageLue.confirmedPageNum ?: pageLue.detectedPageNum
        
        // 3. Réenregistrer chaque page gardée à la place de la page écartée
        val pagesSauveesAuxbouton = mutableListOf<Int>()

        var premiereSauvegardee: Int? = null
        for ((bonPageLue, pageLueErreur) in losers) {
            val freshPageDao = database.pageDao()
            // The capture is read again so the set-aside page is deleted only if it still exists;
            // either way the kept page is still inserted.
            val existingPages = freshPageDao.getPagesByCapture(pageLueErreur.captureId)
            val pageLueErreurReelle = existingPages.find { it.id == pageLueErreur.id }

            pageLueErreurReelle?.let { deleteLoserPages(context, listOf(it)) }

            // Numéro : celui de la page gardée, à défaut celui de la page écartée.
            val numero = bonPageLue.confirmedPageNum ?: bonPageLue.detectedPageNum
                ?: pageLueErreur.confirmedPageNum ?: pageLueErreur.detectedPageNum
            // The id is reset to 0 so the kept page goes in as a new page.
            val page = bonPageLue.copy(
                id = 0,
                detectedPageNum = numero,
            )
            val idInsere = database.pageDao().insertPage(page).toInt()

            if (numero != null) {
                pagesSauveesAuxbouton.add(numero)
            }
            // L'ancre est la première page enregistrée, ou celle qui porte le numéro de la page lue.
            if (premiereSauvegardee == null || numero == boutonIndex) {
                premiereSauvegardee = idInsere
            }

            JournalMesures.ligne(tag, "RECAPTURE ENREGISTREE QUAND MEME : page ${numero ?: "?"} (${bonPageLue.bodyText.length} car.) à la place de la capture ${pageLueErreur.captureId} (${pageLueErreur.bodyText.length} car.)")
        }

        val nombre = pagesSauveesAuxbouton.size
        val quoi = when {
            // This is reached when no pair carried any page number, even though pages were
            // inserted.
            nombre == 0 -> "La nouvelle photo"
            nombre == 1 -> "La page ${pagesSauveesAuxbouton.first()}"
            else -> "Les pages ${pagesSauveesAuxbouton.joinToString(" et ")}"
        }

        // The verb is plural only when two or more numbers were saved, e.g. "Les pages 3 et 4 de
        // la nouvelle photo sont enregistrées."
        val message = "$quoi de la nouvelle photo ${if (pagesSauveesAuxbouton.size > 1) "sont enregistrées" else "est enregistrée"}."

        return ResultatReprise(
            premiereSauvegardee,
            message,
            true,
        )
    }

    /**
     * Résout les doublons d'un livre.
     *
     * Pour chaque groupe de pages portant le même numéro, on conserve la meilleure
     * lecture et on retourne les pages écartées, qui sont supprimées.
     */
    suspend fun resolveDuplicatesForBook(context: Context, bookId: Int): List<PageEntity> {
        val db = AppDatabase.getDatabase(context)
        val dao = db.pageDao()

        // Longueur médiane des pages de plus de 200 caractères.
        val allPages = dao.getPagesByBook(bookId)
        val duplicates = PageSorter.findDuplicates(allPages)
        val loserPages = ArrayList<PageEntity>()
        val medianSource = allPages.map { it.bodyText.length }
            .filter { it > 200 } // toutes les pages du livre, y compris hors doublons
            .sorted()
        // Upper median of lengths over 200 characters, counted over every page of the book, not
        // only the duplicates. For example, lengths 250, 300, 900 and 1200 give index 4 / 2 = 2,
        // so 900. If no page exceeds 200 characters, the median is 0.
        val longueurMediane = if (medianSource.isEmpty()) 0 else medianSource[medianSource.size / 2]

        for (group in duplicates.values) {
            val keeper = PageSorter.pickBestDuplicate(group, longueurMediane, capturePrioritaire)

            // Journalise la meilleure lecture de la capture prioritaire quand elle n'a pas été gardée.
            val mieuxRefusee = group
                .filter { capturePrioritaire != null && it.captureId == capturePrioritaire }
                .maxByOrNull { it.bodyText.length }
            // Recorded only when the priority capture has a page in this group and the keeper
            // comes from another capture. The triple stores the page number, the refused length
            // and the kept length.
            if (mieuxRefusee != null && capturePrioritaire != null && keeper.captureId != capturePrioritaire) {
                reprisesRefusees.add(
                    Triple(
                        keeper.confirmedPageNum ?: keeper.detectedPageNum,
                        mieuxRefusee.bodyText.length,
                        keeper.bodyText.length
                    )
                )
                JournalMesures.ligne(
                    tag,
                    "RECAPTURE MOINS BONNE : capture ${mieuxRefusee.captureId} ${mieuxRefusee.side} " +
                        "page ${keeper.confirmedPageNum ?: keeper.detectedPageNum ?: "?"} " +
                        "(${mieuxRefusee.bodyText.length} car.) -> gardée capture ${keeper.captureId} " +
                        "(${keeper.bodyText.length} car.)"
                )
            }

            for (p in group) {
                // Pages are matched by id, so the keeper never ends up among the losers.
                if (p.id != keeper.id) {
                    Log.i(tag, "Doublon page ${p.confirmedPageNum} : capture ${p.captureId} écrasée par la capture ${keeper.captureId} (plus récente) — suppression immédiate")
                    JournalMesures.ligne(
                        tag,
                        "DOUBLON ECARTE : capture ${p.captureId} ${p.side} page ${p.confirmedPageNum ?: p.detectedPageNum ?: "?"} " +
                            "(${p.bodyText.length} car.) -> gardée capture ${keeper.captureId} ${keeper.side} " +
                            "page ${keeper.confirmedPageNum ?: keeper.detectedPageNum ?: "?"} " +
                            "(${keeper.bodyText.length} car.), groupe de ${group.size}"
                    )
                    loserPages.add(p)
                }
            }
        }
        // Les perdantes de la capture prioritaire sont retirées de la base tout de suite ;
        // les autres passent par deleteLoserPages (fichiers compris).
        val toDelete = loserPages
            .filter { capturePrioritaire != null && it.captureId == capturePrioritaire }
        for (page in toDelete) {
            dao.deletePage(page)
            // Finds this page's group again and picks its keeper with the same arguments, to pair
            // the deleted page with it in pagesEcartees.
            val kept = duplicates.values.firstOrNull { grp -> grp.any { it.id == page.id } }
                ?.let { g -> PageSorter.pickBestDuplicate(g, longueurMediane, capturePrioritaire) }
            kept?.let { pagesEcartees.add(Pair(page, it)) }
        }
        val toMaintain = loserPages.filter { it !in toDelete }
        if (toMaintain.isNotEmpty()) {
            deleteLoserPages(context, toMaintain)
        }
        // Returns every loser, whether it was removed here or by deleteLoserPages.
        return loserPages
    }

    /**
     * Supprime physiquement les pages perdantes : image de page, illustration, puis ligne en base.
     */
    suspend fun deleteLoserPages(context: Context, losers: List<PageEntity>) {
        val db = AppDatabase.getDatabase(context)
        val dao = db.pageDao()

        for (page in losers) {
            // Supprime physiquement l'image de page et l'illustration
            page.pageImagePath?.let { File(it).delete() }
            page.illustrationPath?.let { File(it).delete() }
            dao.deletePage(page)
            Log.i(tag, "Doublon page ${page.confirmedPageNum} (capture ${page.captureId}) supprimée définitivement")
        }
    }

    suspend fun remplacerVue(
        context: Context,
        ancienne: List<PageEntity>,
        nouvelleCaptureId: Int,
        pageLue: PageEntity
    ): ResultatReprise {
        val database = AppDatabase.getDatabase(context)
        val dao = database.pageDao()
        val nouvelles = dao.getPagesByCapture(nouvelleCaptureId)
        val numeroLue = pageLue.confirmedPageNum ?: pageLue.detectedPageNum
        val labelLue = if (numeroLue != null) "la page $numeroLue" else "cette page"

        // Nothing has been deleted or updated yet, so the read page stays unchanged. Pages of the
        // photo that the duplicate check refused are reported below, with the forced save.
        if (nouvelles.isEmpty() && reprisesRefusees.isEmpty()) {
            return ResultatReprise(pageLue.id,
                "Aucune page reconnue sur la photo : $labelLue est conservée. Reprenez la photo, ou annulez.", false)
        }

        // Correspondant dans l'ancienne vue : numéro si la reprise a été numérotée,
        // sinon même face ET texte ressemblant.
        val remplacements = LinkedHashMap<Int, Int>()  // idAncien -> idNouveau
        val nouveauxNumeros = ArrayList<Int>()
        // Refusals queued by earlier calls are taken once and then cleared, so each refusal is
        // reported only once, together with this call's own refusals.
        val refusees = reprisesRefusees.toList()
        reprisesRefusees.clear()
        val pagesRefusees = refusees.toMutableList()
        // Example: lengths 150, 300, 500 and 800 keep 300, 500 and 800, giving index 1, so 500.
        // With an even count the upper middle is taken. 0 when no text exceeds 200.
        val pagesLivre = dao.getPagesByBook(pageLue.bookId)
        // Longueur médiane des textes de plus de 200 caractères du livre
        val medianeLivre = pagesLivre.map { it.bodyText.length }.filter { it > 200 }.sorted()
            .let { if (it.isEmpty()) 0 else it[it.size / 2] }
        for (nouvelle in nouvelles) {
            // Only the first other numbered page of the same capture serves as companion.
            val compagne = nouvelles.firstOrNull { it.id != nouvelle.id && it.detectedPageNum != null }
            val numeroCompagne = compagne?.detectedPageNum

            val numeroCible = nouvelle.detectedPageNum ?: when {
                // Reprise sans numéro lisible d'une page d'une double page :
                // son compagnon a été numéroté, la page manquante est donc déduite
                compagne == null || numeroCompagne == null -> null
                // Example: an unnumbered left page whose right companion reads 43 becomes page 42.
                nouvelle.side == "GAUCHE" && compagne.side == "DROITE" -> numeroCompagne - 1
                nouvelle.side == "DROITE" && compagne.side == "GAUCHE" -> numeroCompagne + 1
                else -> null
            }
            // A number, detected or deduced, decides alone. The text comparison is used only when
            // no number is known.
            val pageAncienne = if (numeroCible != null) {
                ancienne.firstOrNull { numeroDe(it) == numeroCible }
            } else {
                ancienne.firstOrNull {
                    it.side == nouvelle.side && memeTexte(it, nouvelle)
                }
            }
            if (pageAncienne == null) {
                // Aucun correspondant : la nouvelle page est ajoutée au livre avec son numéro.
                if (numeroCible != null && nouvelle.confirmedPageNum != numeroCible) {
                    dao.updatePage(nouvelle.copy(confirmedPageNum = numeroCible))
                }
                if (numeroCible != null) nouveauxNumeros.add(numeroCible)
            } else {
                val numeroRemplacee = numeroDe(pageAncienne)
                // Une reprise moins bonne que l'ancienne page est supprimée : l'ancienne est gardée.
                if (PageSorter.moinsBonne(nouvelle, pageAncienne, medianeLivre)) {
                    dao.deletePage(nouvelle)
                    pagesRefusees.add(Triple(numeroRemplacee, nouvelle.bodyText.length, pageAncienne.bodyText.length))
                    pagesEcartees.add(Pair(nouvelle, pageAncienne))
                    JournalMesures.ligne(tag, "RECAPTURE MOINS BONNE : page ${numeroRemplacee ?: "?"} " +
                        "(${nouvelle.bodyText.length} car.) -> gardée capture ${pageAncienne.captureId} " +
                        "(${pageAncienne.bodyText.length} car.)")
                    // The old page stays in place and the rejected page is neither counted as
                    // added nor as a replacement.
                    continue
                }
                // Marquée avec le numéro de la page remplacée.
                if (numeroRemplacee != null && nouvelle.confirmedPageNum != numeroRemplacee) {
                    dao.updatePage(nouvelle.copy(confirmedPageNum = numeroRemplacee))
                }
                // L'ancienne page remplacée est supprimée.
                deleteLoserPages(context, listOf(pageAncienne))
                remplacements[pageAncienne.id] = nouvelle.id
                Log.i(tag, "Reprise : page ${numeroRemplacee ?: "?"} (${pageAncienne.side}, capture " +
                    "${pageAncienne.captureId}) remplacée par la page ${nouvelle.id} (capture $nouvelleCaptureId)")
            }
        }

        // La page lue fait-elle encore partie de sa capture ?
        val pagesAffichees = dao.getPagesByCapture(pageLue.captureId)
        // The read page may have just been deleted as a replaced page.
        val estVueAffichee = pagesAffichees.any { it.id == pageLue.id }

        // Page à garder : celle qui a remplacé la page lue, sinon, si la page lue
        // n'est plus dans sa capture, la nouvelle page portant le même numéro.
        val pageKeep = remplacements[pageLue.id]
            ?: if (!estVueAffichee && numeroLue != null) {
                dao.getPagesByCapture(nouvelleCaptureId)
                    .firstOrNull { (it.confirmedPageNum ?: it.detectedPageNum) == numeroLue }?.id
            } else null

        // A refusal matching the read page's number wins over any success. With no number and
        // nothing kept, the first refusal is reported.
        pagesRefusees.firstOrNull { it.first == numeroLue || numeroLue == null && pageKeep == null }?.let { (numero, longueur, longueurAncienne) ->
            val aEcartees = pagesEcartees.isNotEmpty()
            return ResultatReprise(pageLue.id,
                "La nouvelle photo ${numero?.let { "de la page $it " } ?: ""}" +
                "est moins complète que l'ancienne ($longueur caractères lus contre " +
                "$longueurAncienne) : l'ancienne est gardée. Reprenez la photo en tenant " +
                "bien la page à plat, ${if (aEcartees) "enregistrez-la quand même " +
                "(page blanche, ancien numéro faux), " else ""}ou annulez.", false, aEcartees)
        }

        if (pageKeep != null) {
            val label = labelLue.replaceFirstChar { it.uppercase() }
            return ResultatReprise(pageKeep, "$label est remplacée par la nouvelle photo.", true)
        }
        if (nouveauxNumeros.isNotEmpty()) {
            return ResultatReprise(pageLue.id,
                "La photo montre la page ${nouveauxNumeros.first()}, pas $labelLue : " +
                "elle est ajoutée au livre, $labelLue est conservée.", true)
        }
        if (remplacements.isNotEmpty()) {
            return ResultatReprise(pageLue.id,
                "L'autre page de la double page est remplacée ; $labelLue n'a pas été " +
                "reconnue et reste inchangée.", true)
        }
        return ResultatReprise(pageLue.id,
            "Nouvelle photo ajoutée au livre ; $labelLue est conservée.", true)
    }

    private fun numeroDe(page: PageEntity): Int? = page.confirmedPageNum ?: page.detectedPageNum

    /**
     * Locale.ROOT keeps the lowercasing independent of the device language. Only runs of letters
     * longer than 3 count, once each.
     */
    private fun mots(texte: String): Set<String> =
        texte.lowercase(Locale.ROOT).split(Regex("[^\\p{L}]+"))
            .filter { it.length > 3 }.toSet()

    private fun memeTexte(a: PageEntity, b: PageEntity): Boolean {
        val ma = mots(a.bodyText); val mb = mots(b.bodyText)
        // Texts with fewer than 10 distinct words never match.
        if (ma.size < 10 || mb.size < 10) return false
        // Overlap relative to the smaller set. Example: 12 and 20 words with 6 shared gives 6/12 =
        // 0.5, a match.
        val ressemblance = ma.count { it in mb } / minOf(ma.size, mb.size).toFloat()
        return ressemblance >= 0.5f
    }

    /**
     * Fonction principale appelée après la prise d'une photo. C'est ici que toute l'intelligence OCR s'opère :
     * 1. Chargement de l'image et rotation si nécessaire.
     * 2. Extraction du texte (ML Kit).
     * 3. Détection de la gouttière centrale pour séparer les pages gauche et droite.
     * 4. Analyse des régions pour distinguer le titre, le corps du texte, les notes et le folio.
     * 5. Validation de la continuité de la pagination et sauvegarde en base.
     * @return Une liste d'avertissements (warnings) en cas de problème détecté.
     */
    suspend fun processCapture(context: Context, capture: CaptureEntity, captureZoom: Float = 1.0f): List<String> {
        val warnings = mutableListOf<String>()
        val db = AppDatabase.getDatabase(context)

        // 1. VÉRIFICATION DE L'EXISTENCE DU FICHIER
        val imageFile = File(capture.filePath)
        // A missing or undecodable file returns no warnings and marks the capture as ERREUR_LECTURE.
        if (!imageFile.exists()) {
            db.captureDao().insertCapture(capture.copy(status = "ERREUR_LECTURE"))
            return emptyList()
        }

        // 2. CHARGEMENT DE L'IMAGE
        Chrono.etape("photo", "Ouverture de la photo")
        var mediumBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)?.let { bmp ->
            // Une photo en portrait est tournée de 90° pour passer en paysage
            if (bmp.height > bmp.width) {
                val matrix = Matrix().apply { postRotate(90f) }
                // A 3000×4000 portrait becomes 4000×3000. The source bitmap is recycled right
                // after, since only the rotated copy is used.
                val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
                bmp.recycle()
                rotated
            } else bmp
        } ?: run {
            db.captureDao().insertCapture(capture.copy(status = "ERREUR_LECTURE"))
            return emptyList()
        }

        // This runs outside the try, so its exceptions are not logged by the catch below.
        mediumBitmap = SensPhoto.verifier(context, mediumBitmap, recognizer)

        try {
            // 5. EXÉCUTION DE L'OCR (ML Kit)
            Reglages.init(context)
            // Papier quasi transparent (feuille très fine) : BandesAvantOcr en tient compte.
            BandesAvantOcr.clairPresentation = Reglages.papierTransparent
            // Aplatissement de chaque page découpée AVANT lecture. Si le réglage
            // est éteint, on lit l'image entière.
            val planEclate: BandesAvantOcr.Preparation? = if (Reglages.presentationAmelioree) {
                Chrono.etape("aplatissement", "Aplatissement des pages")
                try {
                    BandesAvantOcr.preparer(mediumBitmap)
                } catch (e: Exception) {
                    Log.w(tag, "capture ${capture.id} : aplatissement avant lecture impossible : ${e.message}")
                    null
                }
            } else null
            // Le journal : une ligne décrivant l'éclatement en pages.
            planEclate?.let { JournalMesures.ligne(tag, "capture ${capture.id} BANDES : ${it.detail}") }
            val gauche = planEclate?.gauche
            val droite = planEclate?.droite
            // OCR de la page entiere seulement si l'eclatement n'a rien donne
            // (page manquante, ou aplatissement desactive).
            Chrono.etape("lecture", "Lecture du texte")
            // Whole-image OCR runs unless both halves came out of the split. One missing half, a
            // flattening failure or the setting being off all fall back to reading the full image.
            val robot: Text? = if (gauche != null && droite != null) {
                null // les pages éclatées sont lues séparément
            } else {
                // Image préparée pour l'OCR (voir pourOcr).
                val imageOcr = pourOcr(mediumBitmap)
                // A rotation of 0 is passed because portrait photos were already turned to
                // landscape above.
                val photoPourRobot = InputImage.fromBitmap(imageOcr, 0)
                val t0 = System.currentTimeMillis()
                // Tasks.await blocks the calling thread until ML Kit finishes, and it throws if
                // called on the main thread.
                val planB = Tasks.await(recognizer.process(photoPourRobot))
                JournalMesures.ligne(tag,
                    "capture ${capture.id} MLKIT : ${mediumBitmap.width}x${mediumBitmap.height} px - " +
                    "${System.currentTimeMillis() - t0} ms")
                planB
            }

            // 6. DETECTION DE LA GOUTTIÈRE (CENTRE PHYSIQUE DU LIVRE)
            // Seuls les blocs retenus par GeometriePage servent à la suite.
            val elementsOCR = if (robot != null) {
                // When robot is null, or blocsDuLivre returns null, the block list is empty, so
                // both side filters below yield nothing.
                GeometriePage.blocsDuLivre(robot.textBlocks, "capture ${capture.id}") ?: emptyList()
            } else emptyList()
            val todoTout = elementsOCR.flatMap { it.lines }
            // Diagnostic de l'incurvation du pli, pour chacune des deux pages.
            if (robot != null) {
                FoldDiagnostic.analyzeCurvature(robot, "GAUCHE", "capture ${capture.id}")
                FoldDiagnostic.analyzeCurvature(robot, "DROITE", "capture ${capture.id}")
            }
            // The !! holds because robot is null only when both split pages exist, and that
            // requires planEclate to be non-null.
            val gouttiere = if (robot != null) GeometriePage.trouverGouttiere(mediumBitmap.width, todoTout)
                            else planEclate!!.pli.toInt()

            // 7. FILTRAGE DES ZONES TEXTE PAR CÔTÉ
            val blocsGauche = elementsOCR.filter { bloc ->
                val zone = bloc.boundingBox
                // Blocks with no bounding box or no lines are dropped from both sides.
                zone != null && bloc.lines.isNotEmpty() && zone.centerX() < gouttiere
            }

            val blocsDroite = elementsOCR.filter { bloc ->
                val zone = bloc.boundingBox
                // The test is >= here and < on the left, so a block centred exactly on the gutter
                // goes right, and no block lands on both sides.
                zone != null && bloc.lines.isNotEmpty() && zone.centerX() >= gouttiere
            }
            // 8. TRAITEMENT DE CHAQUE PAGE
            val metadata = db.libraryDao().getBookById(capture.bookId)
                ?.pageFormatMetadataJson?.let { PageFormatMetadata.fromJson(it) }
            val pitch: (Int) -> Float = { y -> pitchPourLigne(metadata, mediumBitmap, y) }
            // Les deux demi-pages sont traitées en parallèle
            val (donnéesGauche, donnéesDroite) = coroutineScope {
                val deferredGauche = async(Dispatchers.Default) {
                    traiterDemiPage(context, capture, "GAUCHE", mediumBitmap, gauche, blocsGauche, gouttiere, pitch)
                }
                val deferredDroite = async(Dispatchers.Default) {
                    traiterDemiPage(context, capture, "DROITE", mediumBitmap, droite, blocsDroite, gouttiere, pitch)
                }
                // Both halves are started before either is awaited, so they run together. If one
                // fails, coroutineScope cancels the other and the exception reaches the catch
                // below.
                deferredGauche.await() to deferredDroite.await()
            }

            // Biais de perspective : accumuler les ancres relevées sur cette
            // capture (voir PerspectiveSample).
            accumulerEchantillonsPerspective(capture.bookId, donnéesGauche.perspectiveSamples, mediumBitmap.height)
            accumulerEchantillonsPerspective(capture.bookId, donnéesDroite.perspectiveSamples, mediumBitmap.height)

            // Validation du titre de chaque page
            Chrono.etape("rangement", "Rangement des pages")
            // The last titles are overwritten on every call, so the order captures are processed
            // in decides what each title is compared against.
            val titreGaucheValide = validateTitle(donnéesGauche.headerText, lastTitleLeft, "GAUCHE")
            val titreDroiteValide = validateTitle(donnéesDroite.headerText, lastTitleRight, "DROITE")
            lastTitleLeft = titreGaucheValide
            lastTitleRight = titreDroiteValide
            // 9. ANALYSE DE LA PAGINATION (NUMÉROS DE PAGES)
            // Écart de position toléré entre les deux folios : 10 % de la demi-largeur.
            val margeDeVision = (mediumBitmap.width / 2.0f) * 0.10f
            // This is read once before any update, so both sides are judged against the previous
            // folio accepted in this capture's book.
            val dernierFolio = lastAcceptedPageNum[capture.bookId]
            var folioGauchePresume: Int? = null
            var folioDroitePresume: Int? = null

            // Candidats de folio retenus de chaque côté
            val ensembleGauche = candidatsDeBase(dernierFolio, donnéesGauche.folioCandidats)
            val ensembleDroit = candidatsDeBase(dernierFolio, donnéesDroite.folioCandidats)

            // Recherche des numéros séquentiels (A et A+1) validés par la géométrie
            val pairePerfecte = ensembleGauche.firstNotNullOfOrNull { dep ->
                ensembleDroit.find { arr ->
                    arr.valeur == dep.valeur + 1 &&
                            Math.abs(gouttiere - dep.boite.centerX() - (arr.boite.centerX() - gouttiere)) <= margeDeVision
                }?.let { arr -> Pair(dep.valeur, arr.valeur) }
            }

            if (pairePerfecte != null) {
                folioGauchePresume = pairePerfecte.first
                folioDroitePresume = pairePerfecte.second
                // The right folio is stored so the next capture is checked for continuity after
                // this spread.
                lastAcceptedPageNum[capture.bookId] = folioDroitePresume
            } else {
                // Si aucun retenu, on prend le meilleur score de chaque côté séparément
                val meilleurGauche = meilleurCandidatSeul(dernierFolio, 30, ensembleGauche, "GAUCHE")
                val meilleurDroite = meilleurCandidatSeul(dernierFolio, 30, ensembleDroit, "DROITE")

                // Deux folios trouvés mais non appariés : la paire est jugée
                // suspecte et aucun des deux n'est retenu.
                if (meilleurGauche != null && meilleurDroite != null) {
                    val motif = if (meilleurDroite == meilleurGauche + 1)
                        "cohérents en valeur mais pas en position (miroir de gouttière)"
                    else "attendu droite = gauche + 1"
                    Log.w(tag, "PAIRE FOLIOS SUSPECTE : gauche=$meilleurGauche, droite=$meilleurDroite ($motif) — aucun des deux n'est retenu")
                    warnings.add("Paire de folios suspecte : $meilleurGauche (gauche) / $meilleurDroite (droite)")
                    // Pas de déduction par symétrie dans ce cas.
                } else {
                    // Déduction par symétrie si seul un côté a été trouvé
                    if (meilleurGauche != null) {
                        folioGauchePresume = meilleurGauche
                        // A deduced folio is kept only within 1..600. A left folio of 600 gives no
                        // right folio, and the left one becomes the last accepted value.
                        folioDroitePresume = (meilleurGauche + 1).takeIf { it in 1..600 }
                        lastAcceptedPageNum[capture.bookId] = folioDroitePresume ?: folioGauchePresume
                        Log.d(tag, "Folio droite déduit par symétrie : $folioDroitePresume (gauche=$meilleurGauche)")
                    } else if (meilleurDroite != null) {
                        folioDroitePresume = meilleurDroite
                        // A right folio of 1 would give 0, which is outside 1..600, so the left
                        // folio stays null.
                        folioGauchePresume = (meilleurDroite - 1).takeIf { it in 1..600 }
                        lastAcceptedPageNum[capture.bookId] = folioDroitePresume
                        Log.d(tag, "Folio gauche déduit par symétrie : $folioGauchePresume (droite=$meilleurDroite)")
                    } else if (ensembleGauche.any { it.valeur % 2 == 0 } || ensembleDroit.any { it.valeur % 2 == 1 }) {
                        // Folios de bonne parité tous écartés pour saut : la référence est levée,
                        // et la capture suivante reprend après un saut de pages voulu.
                        lastAcceptedPageNum.remove(capture.bookId)
                    }
                }
            }

            // 10. VALIDATION CROISÉE
            warnings.addAll(validatePageFormatOnResume(context, capture.bookId,
                folioGauchePresume, folioDroitePresume))

            // --- LOGIQUE DES AVERTISSEMENTS UTILISATEUR ---
            val pageGaucheIdentifiee = (folioGauchePresume != null) || titreGaucheValide.isNotBlank()
            val pageDroiteIdentifiee = (folioDroitePresume != null) || titreDroiteValide.isNotBlank()

            if (!pageGaucheIdentifiee) warnings.add("Aucun numéro ni titre détecté (page gauche)")
            if (!pageDroiteIdentifiee) warnings.add("Aucun numéro ni titre détecté (page droite)")

            // 11. PERSISTANCE EN BASE DE DONNEES
            // Nettoyage des données corps pour le stockage
            val corpsGaucheNettoye = Guillemets.corps(donnéesGauche.bodyText)
            val corpsDroiteNettoye = Guillemets.corps(donnéesDroite.bodyText)

            val pathGauche = donnéesGauche.reconstructedImagePath
            val pathDroite = donnéesDroite.reconstructedImagePath

            // The detected and confirmed numbers both take the presumed folio and may be null. The
            // footer is always stored empty.
            db.pageDao().insertPage(PageEntity(captureId = capture.id, bookId = capture.bookId, detectedPageNum = folioGauchePresume, confirmedPageNum = folioGauchePresume, side = "GAUCHE", headerText = titreGaucheValide, bodyText = corpsGaucheNettoye, footerText = "", footnoteText = donnéesGauche.footnoteText, confidence = donnéesGauche.confidence, pageImagePath = pathGauche, layoutJson = Guillemets.miseEnPage(gson.toJson(donnéesGauche.layout))))
            db.pageDao().insertPage(PageEntity(captureId = capture.id, bookId = capture.bookId, detectedPageNum = folioDroitePresume, confirmedPageNum = folioDroitePresume, side = "DROITE", headerText = titreDroiteValide, bodyText = corpsDroiteNettoye, footerText = "", footnoteText = donnéesDroite.footnoteText, confidence = donnéesDroite.confidence, pageImagePath = pathDroite, layoutJson = Guillemets.miseEnPage(gson.toJson(donnéesDroite.layout))))
            // Mise à jour du statut de la capture
            db.captureDao().insertCapture(capture.copy(status = "TRAITE"))
            Log.i(tag, "Image brute CONSERVÉE (calibration) : ${capture.filePath}")

            Log.i(tag, "Traitement réussi")
            return warnings
        } catch (e: Exception) {
            Log.e(tag, "Erreur pendant le traitement de la capture ${capture.id}", e)
            // The error is rethrown after logging, so the caller still sees the failure.
            throw e
        }
    }

    /**
     * Coefficient de perspective à l'ordonnée donnée, rapporté à la hauteur de l'image
     * (1 sans métadonnées de format).
     */
    private fun pitchPourLigne(metadata: PageFormatMetadata?, clean: Bitmap, verticalCaptureCenter: Int):
            Float {
        return if (metadata != null) {
            metadata.coefficientAt(verticalCaptureCenter, clean.height)
        } else {
            1.0f
        }
    }

    /**
     * Chooses the title: the OCR title when it is not blank (logging a change from the manual one),
     * otherwise an empty title.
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
            // Blank OCR text gives an empty title.
            ""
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

    // OCR of a flattened half page; the page bitmaps are recycled once done.
    fun traiterDemiPageAplatie(
        context: Context,
        page: BandesAvantOcr.Page,
        cote: String,
        captureId: Int,
    ): DemiPageResult {
        // The finally block recycles the page bitmaps even when recognition or post-processing
        // throws, so the caller must not reuse them after this call.
        try {
            val t0 = System.currentTimeMillis()
            // Tasks.await blocks until ML Kit finishes, so this must run off the main thread.
            // Rotation 0 means the bitmap is already upright.
            val text = Tasks.await(recognizer.process(InputImage.fromBitmap(pourOcr(page.bitmap), 0)))
            JournalMesures.ligne(
                tag,
                "capture " + captureId + " " + cote + " MLKIT page aplatie : " + page.bitmap.width +
                        "x" + page.bitmap.height + " px - " +
                        (System.currentTimeMillis() - t0) + " ms"
            )
            val blocs = GeometriePage.blocsDuLivre(text.textBlocks, "capture $captureId $cote aplatie")
                .filter { it.boundingBox != null && it.lines.isNotEmpty() }
            val result = traiterDemiPageProduction(
                context, page.bitmap, cote, blocs,
                0, page.bitmap.width, "capture $captureId", captureId,
                page = page,
            )
            // Folio boxes are shifted back into the coordinates of the full capture.
            val folios = result.folioCandidats.map { candidat ->
                FolioCandidat(candidat.valeur, Rect(candidat.boite).apply { offset(page.x0, 0) })
            }
            // Rejected folios are dropped here.
            return result.copy(folioCandidats = folios, foliosRejetes = emptyList())
        } finally {
            // The view can be the same object as the bitmap; the identity check keeps it from
            // being recycled through both references.
            if (page.vue !== page.bitmap) {
                page.vue.recycle()
            }
            page.bitmap.recycle()
        }
    }

    private fun resultatPresente(
        page: BandesAvantOcr.Page,
        lignes: List<Text.Line>,
    ): AplatissementPage.Resultat {
        val t0 = System.currentTimeMillis()
        val presentation = BandesAvantOcr.presenterAvecRepere(page)
        // The view is released once the presentation is built from it, unless it is the page
        // bitmap itself.
        if (page.vue !== page.bitmap) {
            page.vue.recycle()
        }
        val width = presentation.bitmap.width
        val height = presentation.bitmap.height
        val motsParLigne = HashMap<String, List<AplatissementPage.MotImage>>()
        for (line in lignes) {
            // Lines with the same key overwrite earlier entries in the map.
            motsParLigne[MesureCasse.cle(line)] = line.elements.mapNotNull { element ->
                // Four corner points when available, else the corners of the bounding box.
                val coins = element.cornerPoints?.takeIf { it.size == 4 }
                    ?.map { Pair(it.x.toDouble(), it.y.toDouble()) }
                    ?: element.boundingBox?.let { b ->
                        listOf(
                            Pair(b.left.toDouble(), b.top.toDouble()),
                            Pair(b.right.toDouble(), b.top.toDouble()),
                            Pair(b.right.toDouble(), b.bottom.toDouble()),
                            Pair(b.left.toDouble(), b.bottom.toDouble()),
                        )
                    }
                    ?: return@mapNotNull null
                // The presented x depends on both source coordinates, while y depends only on y.
                val xs = coins.map { (x, y) -> presentation.x(page, x, y) }
                val ys = coins.map { (_, y) -> presentation.y(y) }
                AplatissementPage.MotImage(
                    element.text,
                    xs.min().toInt().coerceIn(0, width),
                    ys.min().toInt().coerceIn(0, height),
                    xs.max().toInt().coerceIn(0, width),
                    ys.max().toInt().coerceIn(0, height),
                )
            }
        }
        // A failed scale correction is not fatal: the uncorrected bitmap and words are kept.
        val resultat = try {
            EchelleTexte.corriger(presentation.bitmap, motsParLigne)
        } catch (e: Exception) {
            Log.w(tag, "echelle : " + e.message)
            null
        }
        var bitmap = presentation.bitmap
        if (resultat != null) {
            // The presentation bitmap is recycled only when the correction supplies a replacement.
            bitmap.recycle()
            bitmap = resultat.bitmap
        }
        val mots = resultat?.mots ?: motsParLigne
        val ecart = String.format("%.2f", page.ecartMedian)
        val duree = System.currentTimeMillis() - t0
        val detail = resultat?.detail ?: "echelle inchangee"
        return AplatissementPage.Resultat(
            bitmap,
            page.rails,
            "bandes : " + page.rails + " rails, ecart " + ecart + " px, aplatie " + page.ms +
                    " ms, presentee " + width + "x" + height + " en " + duree + " ms ; " + detail,
            mots,
        )
    }

    // Tableau de pixels blancs (-1) de largeur × hauteur du bitmap.
    private fun creerTableauPixels(largeur: Int, bitmap: Bitmap): IntArray {
        val pixels = IntArray(largeur * bitmap.height)
        // -1 is 0xFFFFFFFF, opaque white in ARGB.
        for (p in pixels.indices) pixels[p] = -1
        return pixels
    }

    private fun texteDeLigne(it: LayoutLine): CharSequence = it.text

    private fun texteHorsTexte(it: GeometriePage.HorsTexte): CharSequence = FrenchFixer.fix(it.texte)

    fun etirerContraste(source: Bitmap, coupeCircuitPx: Long = 4_000_000L): Bitmap {
        val largeur = source.width
        val hauteur = source.height
        // Pictures above the pixel limit come back unchanged. The product is computed as Long so a
        // large width × height cannot overflow Int.
        if (largeur.toLong() * hauteur > coupeCircuitPx) return source
        return try {
            val pixels = IntArray(largeur * hauteur)
            source.getPixels(pixels, 0, largeur, 0, 0, largeur, hauteur)
            val histo = IntArray(256)
            for (c in pixels) {
                val l = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
                histo[l.coerceIn(0, 255)]++
            }
            // About 1% of pixels is clipped at each end, and at least one. For example, 1,000,000
            // pixels gives a cut-off of 10,000.
            val coupure = (pixels.size * 0.01f).toInt().coerceAtLeast(1)
            var minimum = 0; var cumul = 0
            while (minimum < 256) { cumul += histo[minimum]; if (cumul >= coupure) break; minimum++ }
            if (minimum >= 256) minimum = 0
            var maximum = 255; cumul = 0
            while (maximum >= 0) { cumul += histo[maximum]; if (cumul >= coupure) break; maximum-- }
            if (maximum < 0) maximum = 255
            val etendue = maximum - minimum
            // Below a spread of 10 the scale factor would exceed 25 and mostly amplify noise.
            if (etendue < 10) return source  // image quasi uniforme
            // For example, minimum 30 and maximum 230 give a factor of 1.275, so luminance 130
            // becomes 127.
            val facteur = 255f / etendue
            for (p in pixels.indices) {
                val c = pixels[p]
                val l = ((((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000).coerceIn(0, 255)
                val nl = (((l - minimum) * facteur).toInt()).coerceIn(0, 255)
                // Alpha is kept, and the new luminance is written to all three colour channels.
                pixels[p] = (c and -0x1000000) or (nl shl 16) or (nl shl 8) or nl
            }
            val resultat = Bitmap.createBitmap(pixels, largeur, hauteur, source.config ?: Bitmap.Config.ARGB_8888)
            // On success the source is recycled and a new bitmap is returned, so callers must use
            // only the return value. On every early return or exception the source comes back
            // unrecycled.
            source.recycle()
            resultat
        } catch (e: Exception) {
            Log.e(tag, "Étirement de contraste impossible, image inchangée conservée", e)
            source
        }
    }

    fun corrigerEclairement(
        source: Bitmap,
        rayonFraction: Float = 0.06f,
        blancCible: Float = 220f,
        coupeCircuitPx: Long = 4_000_000L
    ): Bitmap {
        val largeur = source.width
        val hauteur = source.height
        // Pictures above the pixel limit come back unchanged. The product is computed as Long so a
        // large width × height cannot overflow Int.
        if (largeur.toLong() * hauteur > coupeCircuitPx) return source
        return try {
            val pixels = IntArray(largeur * hauteur)
            source.getPixels(pixels, 0, largeur, 0, 0, largeur, hauteur)
            // For example, 3000×2000 gives a radius of 120 px and a 25×17 grid. Small pictures
            // keep a radius of at least 8.
            val rayon = (minOf(largeur, hauteur) * rayonFraction).toInt().coerceAtLeast(8)
            val nbBlocsX = ((largeur + rayon - 1) / rayon).coerceAtLeast(1)
            val nbBlocsY = ((hauteur + rayon - 1) / rayon).coerceAtLeast(1)
            val sommes = FloatArray(nbBlocsX * nbBlocsY)
            val comptes = IntArray(nbBlocsX * nbBlocsY)
            for (y in 0 until hauteur) {
                val by = (y / rayon).coerceAtMost(nbBlocsY - 1)
                for (x in 0 until largeur) {
                    val bx = (x / rayon).coerceAtMost(nbBlocsX - 1)
                    val c = pixels[y * largeur + x]
                    val l = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
                    sommes[by * nbBlocsX + bx] += l
                    comptes[by * nbBlocsX + bx]++
                }
            }
            // Carte des fonds : la luminance de fond estimée, par point de grille.
            val fonds = FloatArray(sommes.size) { i ->
                if (comptes[i] > 0) sommes[i] / comptes[i] else 255f
            }
            // Correction adaptative : chaque pixel est divisé par le fond LOCAL
            // (interpolation bilinéaire entre les 4 points de grille voisins),
            // puis remis à l'échelle du blanc cible.
            for (y in 0 until hauteur) {
                // The -0.5 puts each grid point at the centre of its block. The clamp holds edge
                // pixels at the nearest point instead of interpolating outward.
                val gy = (y / rayon.toFloat() - 0.5f).coerceIn(0f, (nbBlocsY - 1).toFloat())
                val by0 = gy.toInt(); val by1 = (by0 + 1).coerceAtMost(nbBlocsY - 1)
                val ty = gy - by0
                for (x in 0 until largeur) {
                    val gx = (x / rayon.toFloat() - 0.5f).coerceIn(0f, (nbBlocsX - 1).toFloat())
                    val bx0 = gx.toInt(); val bx1 = (bx0 + 1).coerceAtMost(nbBlocsX - 1)
                    val tx = gx - bx0
                    val fond = (fonds[by0 * nbBlocsX + bx0] * (1 - tx) * (1 - ty)
                            + fonds[by0 * nbBlocsX + bx1] * tx * (1 - ty)
                            + fonds[by1 * nbBlocsX + bx0] * (1 - tx) * ty
                            + fonds[by1 * nbBlocsX + bx1] * tx * ty) + 1f
                    val c = pixels[y * largeur + x]
                    val l = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
                    // A pixel as bright as its local background comes out near blancCible. Pixels
                    // brighter than it are clipped at 255.
                    val nl = (l / fond * blancCible).toInt().coerceIn(0, 255)
                    pixels[y * largeur + x] = (c and -0x1000000) or (nl shl 16) or (nl shl 8) or nl
                }
            }
            val resultat = Bitmap.createBitmap(pixels, largeur, hauteur, source.config ?: Bitmap.Config.ARGB_8888)
            // As in etirerContraste, the source is recycled only when a new bitmap replaces it.
            source.recycle()
            resultat
        } catch (e: Exception) {
            Log.e(tag, "Correction d'éclairement impossible, image inchangée conservée", e)
            source
        }
    }

/**
 * Lecture directe redressée : le double est préparé par BandesAvantOcr ; chaque côté
 * aplati est lu, puis présenté dans l'orientation officielle (BandesAvantOcr.presenter).
 * Retourne null (→ voie habituelle) si la préparation échoue ou si un côté n'est pas aplati.
 */
private fun lectureDirecteRedressee(
    context: Context,
    bitmap: Bitmap,
    debutTotal: Long
): DirectReadingResult? {
    Reglages.init(context)
    val res = try {
        BandesAvantOcr.preparer(bitmap)
    } catch (e: Exception) {
        Log.w(tag, "lecture directe : redressement impossible : ${e.message}")
        null
    }
    if (res == null) return null
    val g = res.gauche
    val d = res.droite
    if (g == null || d == null) {
        // Libère le côté aplati avant de revenir à la voie habituelle
        listOfNotNull(g, d).forEach {
            // vue may be the same object as bitmap, so it is recycled separately only when
            // distinct.
            if (it.vue !== it.bitmap) it.vue.recycle()
            it.bitmap.recycle()
        }
        JournalMesures.ligne(tag,
            "lecture_directe BANDES : un cote non aplati, voie habituelle (${res.detail})")
        return null
    }
    JournalMesures.ligne(tag, "lecture_directe BANDES : ${res.detail}")
    fun lire(t: BandesAvantOcr.Page, cote: String): Pair<String, Bitmap> = try {
        val visionOcr = InputImage.fromBitmap(pourOcr(t.bitmap), 0)
        val texteAplati = Tasks.await(recognizer.process(visionOcr))
        val blocs = GeometriePage.blocsDuLivre(texteAplati.textBlocks, "lecture directe ${cote} aplatie")
            .filter { it.boundingBox != null && it.lines.isNotEmpty() }
        val rt = traiterDemiPageProduction(
            context, t.bitmap, cote,
            blocs, 0,
            t.bitmap.width, "lecture_directe", 0, construireVerify = false
        )
        rt.bitmapVerify?.recycle()
        Pair(rt.bodyText, BandesAvantOcr.presenter(t))
    } finally {
        if (t.vue !== t.bitmap) t.vue.recycle()
        t.bitmap.recycle()
    }
    val (bodyGauche, gaParc) = lire(g, "GAUCHE")
    val (bodyDroite, dtParc) = lire(d, "DROITE")
    // The two sides sit side by side with a 24 px white gap, at the height of the taller one.
    val parc = Bitmap.createBitmap(gaParc.width + 24 + dtParc.width,
        max(gaParc.height, dtParc.height), Bitmap.Config.ARGB_8888)
    val cv = Canvas(parc)
    cv.drawColor(Color.WHITE)
    cv.drawBitmap(gaParc, 0f, 0f, null)
    cv.drawBitmap(dtParc, (gaParc.width + 24).toFloat(), 0f, null)
    // Both presented sides are copied into parc and freed. parc itself goes to the caller through
    // the result.
    gaParc.recycle(); dtParc.recycle()
    JournalMesures.ligne(tag, "lecture_directe REDRESSEE TEMPS total=${System.currentTimeMillis() - debutTotal}ms")
    return DirectReadingResult(bodyGauche, bodyDroite, parc, null, null)
}

    /**
     * Lecture directe : redresse la photo, lit le texte avec ML Kit, traite la ou les
     * demi-pages et renvoie leur texte avec la vue de lecture et son cadrage.
     * [appliquerContrastePourOcr] éclaircit une copie de l'image avant chaque OCR.
     */
    suspend fun performOcrLectureDirecte(
        context: Context,
        bitmapEntree: Bitmap,
        appliquerContrastePourOcr: Boolean,
        pageUnique: Boolean,
        construireVerify: Boolean,
        cadrePage: RectF? = null
    ): DirectReadingResult {
        val debutTotal = System.currentTimeMillis()

        // Photo en portrait : on la tourne de 90° pour la mettre en paysage.
        val aOrientationManuelle = bitmapEntree.height > bitmapEntree.width
        val bitmapBrut = if (aOrientationManuelle) {
            val matOrient = Matrix().apply { postRotate(90f) }
            Bitmap.createBitmap(
                bitmapEntree, 0, 0, bitmapEntree.width, bitmapEntree.height, matOrient, true
            )
        } else {
            bitmapEntree
        }

        // Page unique avec un cadre fourni : découpe de la page au cadre (coordonnées
        // relatives), à condition que le cadre garde au moins un huitième de chaque côté.
        val dejaRecadre: Bitmap? = cadrePage?.takeIf { pageUnique }?.let { cadre ->
            val gauche = (cadre.left * bitmapBrut.width).toInt().coerceIn(0, bitmapBrut.width - 2)
            val haut = (cadre.top * bitmapBrut.height).toInt().coerceIn(0, bitmapBrut.height - 2)
            val droite = (cadre.right * bitmapBrut.width).toInt().coerceIn(gauche + 1, bitmapBrut.width)
            val bas = (cadre.bottom * bitmapBrut.height).toInt().coerceIn(haut + 1, bitmapBrut.height)
            val w = droite - gauche
            val h = bas - haut
            // Cadre trop petit : pas de découpe.
            if (w < bitmapBrut.width / 8 || h < bitmapBrut.height / 8) {
                null
            } else {
                Bitmap.createBitmap(bitmapBrut, gauche, haut, w, h)
                    .also { coupe ->
                        Log.i(tag, "lecture directe : page unique découpée au cadre $gauche,$haut-$droite,$bas sur ${bitmapBrut.width}x${bitmapBrut.height}")
                        // The input bitmap belongs to the caller and is never recycled here. When
                        // the crop covers the whole source, createBitmap may hand back the source
                        // itself, so it is recycled only when the crop is a distinct bitmap.
                        if (coupe != bitmapBrut && bitmapBrut != bitmapEntree) bitmapBrut.recycle()
                    }
            }
        }
        val aCadrageManuel: Boolean // page découpée puis tournée : son sens reste à vérifier
        val bitmapLecture0 = if (dejaRecadre != null) {
            aCadrageManuel = true
            // The cropped page is turned a further 90°. Whether it ends up upright or upside down
            // is unknown, which is why the 180° check below exists.
            val matOrient = Matrix().apply { postRotate(90f) }
            val oriente = Bitmap.createBitmap(
                dejaRecadre, 0, 0, dejaRecadre.width, dejaRecadre.height, matOrient, true
            )
            if (oriente != dejaRecadre && dejaRecadre != bitmapEntree) dejaRecadre.recycle()
            oriente ?: bitmapBrut
        } else {
            aCadrageManuel = false
            bitmapBrut
        }

        // Pages jumelles : on essaie d'abord la lecture redressée.
        if (!pageUnique) {
            // A null result falls through to the plain reading below. Otherwise this path owns
            // bitmapLecture0 and returns early.
            lectureDirecteRedressee(context, bitmapLecture0, debutTotal)?.let { resultat ->
                if (bitmapLecture0 != bitmapEntree) bitmapLecture0.recycle()
                return resultat
            }
        }

        // OCR d'une image, éclaircie au préalable si demandé ; cumule les durées.
        var tempsEclaircissement = 0L
        var tempsMlkit = 0L
        fun reconnaitre(entree: Bitmap): Text {
            val debutRec = System.currentTimeMillis()
            // Brightening works on a mutable copy, so the bitmap passed in stays unchanged for
            // cropping and the verify view.
            val pourOcr = if (appliquerContrastePourOcr) {
                corrigerEclairement(
                    entree.copy(entree.config ?: Bitmap.Config.ARGB_8888, true),
                    coupeCircuitPx = 20000000L
                )
            } else {
                entree
            }
            val finEcl = System.currentTimeMillis()
            tempsEclaircissement += finEcl - debutRec
            // Tasks.await blocks the calling thread and throws on the main thread. Rotation 0 is
            // passed because the bitmap is already turned.
            val texte = Tasks.await(recognizer.process(InputImage.fromBitmap(pourOcr, 0)))
            tempsMlkit += System.currentTimeMillis() - finEcl
            if (pourOcr != entree) pourOcr.recycle()
            return texte
        }

        var texteOcr = reconnaitre(bitmapLecture0)
        // Page découpée au cadre avec peu de lettres lues : elle est peut-être
        // tête-bêche. On relit la vue tournée de 180° et on garde celle qui donne
        // le plus de lettres.
        val bitmapLecture = if (aCadrageManuel && texteOcr.text.count { it.isLetter() } < 40) {
            val matRetour = Matrix().apply { postRotate(180f) }
            val couchee = Bitmap.createBitmap(
                bitmapLecture0, 0, 0, bitmapLecture0.width, bitmapLecture0.height, matRetour, true
            )
            val texteCouche = reconnaitre(couchee)
            val nombreLettres = texteOcr.text.count { it.isLetter() }
            val nbCouche = texteCouche.text.count { it.isLetter() }
            Log.i(tag, "lecture directe : page couchée, $nombreLettres lettres à l'endroit supposé, $nbCouche tête-bêche")
            // On a tie the first orientation is kept, and the rotated copy is freed.
            if (nbCouche <= nombreLettres) {
                couchee.recycle() // l'orientation de départ est la bonne
                bitmapLecture0
            } else {
                if (bitmapLecture0 != bitmapEntree) bitmapLecture0.recycle()
                texteOcr = texteCouche
                couchee
            }
        } else {
            bitmapLecture0
        }

        val blocsPage = GeometriePage.blocsDuLivre(texteOcr.textBlocks, "lecture directe")
        // Diagnostic : premier élément de chaque ligne lue.
        val arguments = blocsPage.flatMap { it.lines }
        for (ligne in arguments) {
            val premier = ligne.elements.firstOrNull()
            JournalMesures.ligne(
                tag,
                "DIAG TIRET : premier element = \"${premier?.text}\" (${ligne.elements.size} element(s)) - ligne = \"${ligne.text.take(60)}\""
            )
        }

        // For a single page the split is the full width, so every block goes left and the right
        // side is skipped.
        val milieu = if (pageUnique) bitmapLecture.width else GeometriePage.trouverGouttiere(bitmapLecture.width, arguments)

        // The strict < here and the >= on the next line put each block on exactly one side.
        val blocsGauche = blocsPage.filter { it.boundingBox != null && it.lines.isNotEmpty() && it.boundingBox!!.centerX() < milieu }
        val blocsDroite = blocsPage.filter { it.boundingBox != null && it.lines.isNotEmpty() && it.boundingBox!!.centerX() >= milieu }

        val debutG = System.currentTimeMillis()
        val corrG = traiterDemiPageProduction(context, bitmapLecture, "GAUCHE", blocsGauche, 0, milieu, "lecture_directe", 0, modeRapide = false, construireVerify = construireVerify)
        val dureeG = System.currentTimeMillis() - debutG

        val debutD = System.currentTimeMillis()
        val corrD = if (pageUnique) null else traiterDemiPageProduction(context, bitmapLecture, "DROITE", blocsDroite, milieu, bitmapLecture.width - milieu, "lecture_directe", 0, modeRapide = false, construireVerify = construireVerify)
        val dureeD = System.currentTimeMillis() - debutD

        // Vue de vérification : les demi-pages posées à leur place sur fond blanc.
        val bitmapVerify = if (corrG.bitmapVerify != null || corrD?.bitmapVerify != null) {
            Bitmap.createBitmap(bitmapLecture.width, bitmapLecture.height, Bitmap.Config.ARGB_8888).also { vue ->
                val toile = Canvas(vue)
                toile.drawColor(Color.WHITE)
                corrG.bitmapVerify?.let { toile.drawBitmap(it, 0f, 0f, null); it.recycle() }
                // The right half's verify image starts at its own x = 0, so it is shifted by the
                // split.
                corrD?.bitmapVerify?.let { toile.drawBitmap(it, milieu.toFloat(), 0f, null); it.recycle() }
            }
        } else {
            null
        }

        val tempsTotal = System.currentTimeMillis() - debutTotal
        JournalMesures.ligne(
            tag,
            "lecture_directe TEMPS total=${tempsTotal}ms " +
                "(eclairement=${tempsEclaircissement}ms mlkit=${tempsMlkit}ms " +
                "gauche=${dureeG}ms droite=${dureeD}ms)"
        )

        // Page unique : si le texte est incliné de 0,3° à 15°, la vue de lecture est
        // redressée et le cadrage recalculé dans le repère redressé. Le texte OCR
        // n'est pas modifié.
        val inclinaison = if (pageUnique) inclinaisonTexte(blocsPage, bitmapLecture.width) else null
        // A null tilt means fewer than three usable lines. Tilts under 0.3° or over 15° keep the
        // view as read.
        if (inclinaison == null || abs(inclinaison) !in 0.3f..15.0f) {
            val texteG = corrG.bodyText
            val texteD = corrD?.bodyText.orEmpty()
            return DirectReadingResult(texteG, texteD, bitmapLecture, calculerCadrageUtile(bitmapLecture, blocsPage), bitmapVerify)
        }
        // The view is rotated by the opposite of the tilt about its centre. The size stays the
        // same, so the corners that turn outside are lost and the uncovered areas stay white.
        val mat = Matrix().apply { postRotate(-inclinaison, bitmapLecture.width / 2f, bitmapLecture.height / 2f) }
        val bitmapRedresse = Bitmap.createBitmap(bitmapLecture.width, bitmapLecture.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmapRedresse).apply {
            drawColor(Color.WHITE)
            drawBitmap(bitmapLecture, mat, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        // Boîtes des blocs dans le repère redressé : coins transformés, puis leur
        // rectangle englobant ; à défaut de coins, la boîte d'origine.
        val boitesRedressees = blocsPage.mapNotNull { bloc ->
            val points = bloc.cornerPoints?.takeIf { it.size >= 4 }
            if (points != null) {
                val coordonnees = FloatArray(points.size * 2) { i ->
                    if (i % 2 == 0) points[i / 2].x.toFloat() else points[i / 2].y.toFloat()
                }
                mat.mapPoints(coordonnees)
                val xs = coordonnees.filterIndexed { i, _ -> i % 2 == 0 }
                val ys = coordonnees.filterIndexed { i, _ -> i % 2 == 1 }
                // Bounding box of the four turned corners. For example, corners (0,0), (100,0),
                // (100,20), (0,20) turned 10° give a box about 102 by 37.
                Rect(xs.min().toInt(), ys.min().toInt(), xs.max().toInt(), ys.max().toInt())
            } else {
                bloc.boundingBox
            }
        }
        Log.i(tag, "lecture directe : vue redressée de ${"%.1f".format(Locale.US, inclinaison)}°")
        // This is freed only after it has been drawn into the straightened copy.
        if (bitmapLecture != bitmapEntree) bitmapLecture.recycle()
        return DirectReadingResult(
            corrG.bodyText,
            corrD?.bodyText.orEmpty(),
            bitmapRedresse,
            cadrageBoites(bitmapRedresse, boitesRedressees),
            bitmapVerify
        )
    }

    /**
     * Inclinaison du texte en degrés : médiane des angles des lignes, pondérée par
     * leur longueur. Seules comptent les lignes d'au moins 15 % de la largeur qui vont
     * de gauche à droite ; null s'il y en a moins de trois.
     */
    private fun inclinaisonTexte(blocs: List<Text.TextBlock>, largeur: Int): Float? {
        val mesures = ArrayList<Pair<Float, Float>>()
        for (bloc in blocs) {
            for (ligne in bloc.lines) {
                val points = ligne.cornerPoints
                if (points == null || points.size < 4) {
                    continue
                }
                // Top and bottom edges are summed, so dx and dy are doubled. The angle is
                // unchanged and the length is halved. For example, two edges of (200, 10) give
                // (400, 20), a length of about 200 and an angle of about 2.9°.
                val dx = (points[1].x - points[0].x + points[2].x - points[3].x).toFloat()
                val dy = (points[1].y - points[0].y + points[2].y - points[3].y).toFloat()
                val longueur = hypot(dx, dy) / 2f
                // Lines with dx <= 0 run right to left or upside down and are left out.
                if (longueur < largeur * 0.15f || dx <= 0f) {
                    continue
                }
                mesures.add(Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() to longueur)
            }
        }
        if (mesures.size < 3) {
            return null
        }
        // Length-weighted median. For example, angles 1°, 2° and 3° with lengths 100, 100 and 300
        // give a half of 250, which is first reached at 3°.
        mesures.sortBy { it.first }
        var cumul = 0.0
        val moitie = mesures.sumOf { it.second.toDouble() } / 2.0
        for ((angle, longueur) in mesures) {
            cumul += longueur.toDouble()
            if (cumul >= moitie) {
                return angle
            }
        }
        // Fallback in case rounding leaves the running sum just below half.
        return mesures.last().first
    }

    /** Cadrage utile de la page d'après les boîtes des blocs lus. */
    private fun calculerCadrageUtile(bitmap: Bitmap, blocs: List<Text.TextBlock>) =
        cadrageBoites(bitmap, blocs.mapNotNull { it.boundingBox })

    suspend fun detectPageFormatMetadata(
        context: android.content.Context,
        bookId: Int,
        bookEntity: BookEntity,
        captureCount: Int,
        lastOcrResults: Map<String, OcrResult>
    ): PageFormatMetadata? {
        // Guard: minimum captures required before triggering detection
        if (captureCount < 3) {
            Log.d(tag, "detectPageFormatMetadata: $captureCount captures insuffisantes (min=3)")
            return null
        }

        // Any exception, including a database failure, is logged and yields null instead of
        // propagating.
        return try {
            // Fetch pages for this book, sorted
            val database = AppDatabase.getDatabase(context)
            val voies = database.pageDao().getPagesByBook(bookId)
                .sortedWith(compareBy(::cleTriPrincipale, ::cleTriSecondaire))
            if (voies.isEmpty()) {
                Log.w(tag, "detectPageFormatMetadata: aucune page trouvée pour le livre $bookId")
                return null
            }

            // ── Height tracking (informational) ──────────────────────────────────────
            // The average line height of the left page is read but not used further.

            // ── Page numbering pattern ────────────────────────────────────────────────
            // Check if confirmed page numbers respect even=gauche / odd=droite
            var numbersMatchPattern = true
            for (v in voies) {
                if (v.side == "GAUCHE") {
                    val ocr = lastOcrResults[v.side]
                    if (ocr != null && ocr.avgLineHeightPx > 0) ocr.avgLineHeightPx
                }
                val pageNum = v.confirmedPageNum
                if (pageNum != null) {
                    // Expected layout: even numbers on GAUCHE, odd numbers on DROITE. A single
                    // mismatch sets the pattern to false for the whole book. Pages without a
                    // confirmed number are ignored.
                    if (v.side == "GAUCHE" && pageNum % 2 == 1) numbersMatchPattern = false
                    if (v.side == "DROITE" && pageNum % 2 == 0) numbersMatchPattern = false
                }
            }

            // ── Determine detection_count ────────────────────────────────────────────
            val sortedCaptures = database.captureDao()
                .getCapturesByBook(bookId)
                .sortedBy { it.timestamp }
            val count = sortedCaptures.size

            // Only emit metadata if enough captures have been analyzed
            if (count < 3) return null

            Log.i(tag, "detectPageFormatMetadata: métadonnées détectées pour livre $bookId " +
                    "($count captures, pattern=$numbersMatchPattern)")

            PageFormatMetadata(
                folioPairPatternConfirmed = numbersMatchPattern,
                capturesAnalyzed = count.coerceAtMost(5),  // Capped at 5
                lastAnalyzedAt = System.currentTimeMillis()
            )
        } catch (e: Exception) {
            Log.e(tag, "Erreur dans detectPageFormatMetadata", e)
            null
        }
    }

    // ── Cadrage texte ─────────────────────────────────────────────────────────

    /**
     * Calcule un rect de cadrage englobant toutes les boîtes + 8 % de marge,
     * borné aux dimensions du bitmap.
     * Retourne null si aucune boîte ou si le rect résultant est invalide.
     */
    private fun cadrageBoites(bitmap: Bitmap, boites: List<Rect>): Rect? {
        if (boites.isEmpty()) return null
        val left   = boites.minOf { it.left }
        val top    = boites.minOf { it.top }
        val right  = boites.maxOf { it.right }
        val bottom = boites.maxOf { it.bottom }
        // The margin is 8 % of the box span on each side. Boxes covering x 100..600 give mx = 40,
        // so the crop spans 60..640 before clamping.
        val mx = ((right - left) * 0.08f).toInt()
        val my = ((bottom - top) * 0.08f).toInt()
        val l = (left   - mx).coerceIn(0, bitmap.width)
        val r = (right  + mx).coerceIn(0, bitmap.width)
        val t = (top    - my).coerceIn(0, bitmap.height)
        val b = (bottom + my).coerceIn(0, bitmap.height)
        // Clamping can collapse the rect when every box lies outside the bitmap, and then null is
        // returned.
        return if (r > l && b > t) Rect(l, t, r, b) else null
    }

    // ── Corrections image ─────────────────────────────────────────────────────

    /**
     * Convertit en niveaux de gris avec contraste et luminosité via ColorMatrix.
     *
     * @param src        Bitmap source (non modifié)
     * @param contrast   Facteur de contraste : 1.0 = neutre, 1.3 = +30 %, etc.
     * @param brightness Décalage de luminosité ajouté à chaque canal, 0 = neutre.
     * @return Nouveau Bitmap corrigé (configuration de la source, ARGB_8888 à défaut)
     */
    private fun sharpenAndContrast(
        src: Bitmap,
        contrast: Float,
        brightness: Float
    ): Bitmap {
        // A source whose config is null falls back to ARGB_8888.
        val out = Bitmap.createBitmap(src.width, src.height, src.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint().apply {
            val t = brightness
            val c = contrast
            // ColorMatrix 5×4 : R' = G' = B' = c * (0.33 R + 0.59 G + 0.11 B) + t, A' = A
            val m = floatArrayOf(
                c * 0.33f, c * 0.59f, c * 0.11f, 0f, t,
                c * 0.33f, c * 0.59f, c * 0.11f, 0f, t,
                c * 0.33f, c * 0.59f, c * 0.11f, 0f, t,
                0f,         0f,         0f,         1f, 0f
            )
            colorFilter = ColorMatrixColorFilter(ColorMatrix(m))
        }
        canvas.drawBitmap(src, 0f, 0f, paint)
        return out
    }

    /**
     * Sauvegarde le texte et l'image verify du mapping dans external files dir.
     */
    private fun saveMappingOutput(
        context: android.content.Context,
        captureId: Int,
        side: String,
        mapping: MappingLayers
    ) {
        try {
            val dir = context.getExternalFilesDir(null)!!

            // 1. Sauvegarder le texte direct en .txt
            val txtFile = File(dir, "MAPPING_${captureId}_${side}_text.txt")
            txtFile.writeText(mapping.texteDirect)
            Log.i(tag, "Texte mapping sauvegardé: ${txtFile.path}")

            val verifyFile = File(dir, "MAPPING_${captureId}_${side}_verify.png")
            java.io.FileOutputStream(verifyFile).use { out ->
                mapping.bitmapVerify.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            Log.i(tag, "Image verify sauvegardée: ${verifyFile.path}")

            // Libérer la mémoire du bitmap verify après sauvegarde
            mapping.recycle()
        } catch (e: Exception) {
            Log.e(tag, "Erreur sauvegarde mapping: ${e.message}")
        }
    }
    /**
     * Sauvegarde l'image de page traitée (contraste + downscale) dans external files dir.
     * Retourne le chemin du fichier sauvegardé.
     */
    private fun saveProcessedPageImage(
        context: android.content.Context,
        bitmap: Bitmap,
        captureId: Int,
        side: String
    ): String {
        val corrected = sharpenAndContrast(bitmap, 2.0f, -20f)

        // Downscale (max 1600 px côté long)
        val targetDim = 1600
        // The scale is capped at 1, so images are only ever shrunk. A 4000×3000 page gives 0.4 and
        // comes out at 1600×1200.
        val scale = (targetDim / maxOf(corrected.width, corrected.height).toFloat()).coerceAtMost(1f)
        val scaled = if (scale < 1f) {
            val w = (corrected.width * scale).toInt().coerceAtLeast(1)
            val h = (corrected.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(corrected, w, h, true)
        } else corrected

        val file = File(
            context.getExternalFilesDir(null),
            "PAGE_${captureId}_${side}.jpg"
        )
        // En PROD via ImageCompressionManager, sinon JPEG direct qualité 80
        val saved = if (ImageCompressionManager.activeMode == ImageCompressionManager.StorageMode.PROD) {
            ImageCompressionManager.processAndSaveImage(scaled, file, true)
        } else {
            // Exceptions from opening or writing the file propagate to the caller, since this
            // branch has no try.
            java.io.FileOutputStream(file).use { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
            true
        }
        if (!saved) {
            Log.w(tag, "Avertissement : échec de sauvegarde image PAGE_${captureId}_${side}")
        }

        // Only intermediate bitmaps are recycled. The caller's bitmap is never recycled here.
        if (scaled !== bitmap) scaled.recycle()
        if (corrected !== bitmap && corrected !== scaled) corrected.recycle()

        // The path is returned even when the save reported failure.
        return file.absolutePath
    }

    /**
     * Sauvegarde la page reconstituée (réduite à 1600 px côté long au plus).
     * Retourne le chemin du fichier.
     */
    private fun saveReconstructedPageImage(
        context: android.content.Context,
        bitmap: Bitmap,
        captureId: Int,
        side: String
    ): String {
        // Downscale (max 1600 px côté long)
        val targetDim = 1600
        val scale = (targetDim / maxOf(bitmap.width, bitmap.height).toFloat()).coerceAtMost(1f)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else bitmap

        val file = File(context.getExternalFilesDir(null), "RECONSTITUEE_${captureId}_${side}.jpg")
        try {
            java.io.FileOutputStream(file).use { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
        } catch (e: Exception) {
            Log.w(tag, "Échec sauvegarde page reconstituée $side : ${e.message}")
        }
        if (scaled !== bitmap) scaled.recycle()
        // The path is returned even if the write failed. The file may be missing or partial.
        return file.absolutePath
    }

    /**
     * Redresse une ligne sur un canevas en respectant l'inclinaison locale du texte.
     *
     * Chaque colonne est décalée verticalement selon le centre interpolé des symboles
     * voisins ; la hauteur est mise à l'échelle par le coefficient pris au centre de la
     * ligne. Les pixels quasi blancs ne sont pas copiés.
     */
    private fun redresserLigneSurCanevas(
        source: Bitmap,
        ligne: Text.Line,
        decalageX: Int,
        largeurCanevas: Int,
        hauteurCanevas: Int,
        sortie: IntArray,
        coefficientEtirementY: (Int) -> Float = ::coefficientParDefaut
    ) {
        val bboxLigne = ligne.boundingBox ?: return
        val elemsLigne = ArrayList<Text.Symbol>()
        for (e in ligne.elements) elemsLigne.addAll(e.symbols)
        val boites = ArrayList<Rect>()
        for (s in elemsLigne) s.boundingBox?.let { boites.add(it) }

        val boitesTriees = boites.sortedBy { it.centerX() }
        if (boitesTriees.isEmpty()) return

        val ysMilieux = boitesTriees.map { it.centerY() }.sorted()
        // The upper median of the symbol centre Ys is the line's reference height. A few raised or
        // lowered symbols do not move it the way an average would.
        val milieuLigne = ysMilieux[boitesTriees.size / 2]
        val debutLigneX = bboxLigne.left.coerceIn(0, source.width - 1)
        // The lower bound of debutLigneX + 1 keeps the width at one pixel or more, even for a box
        // lying fully past the right edge. The same holds for the height two lines below.
        val finLigneX = bboxLigne.right.coerceIn(debutLigneX + 1, source.width)
        val debutLigneY = bboxLigne.top.coerceIn(0, source.height - 1)
        val finLigneY = bboxLigne.bottom.coerceIn(debutLigneY + 1, source.height)

        val largeurLigne = finLigneX - debutLigneX
        val hauteurLigne = finLigneY - debutLigneY
        if (largeurLigne <= 0 || hauteurLigne <= 0) return

        val pixelsLigne = IntArray(largeurLigne * hauteurLigne)
        source.getPixels(pixelsLigne, 0, largeurLigne, debutLigneX, debutLigneY, largeurLigne, hauteurLigne)

        // The coefficient is floored at 0.1 so the division below never hits zero and the output
        // is at most ten times the source line height. Example: a 40 px line with coefficient 0.8
        // gives 50 output rows.
        val indexCourbure = coefficientEtirementY(bboxLigne.centerY()).coerceAtLeast(0.1f)
        val hauteurReconstituee = Math.round(hauteurLigne.toFloat() / indexCourbure).coerceAtLeast(1)
        val yCentreSource = hauteurLigne / 2f
        val yCentreSortie = hauteurReconstituee / 2f

        var indexSymbole = 0
        for (x in 0 until largeurLigne) {
            val xSource = debutLigneX + x
            // Columns are walked left to right and boxes are sorted by centerX, so this index only
            // moves forward. The whole line costs about width plus symbol count.
            while (indexSymbole < boitesTriees.size - 1 && boitesTriees[indexSymbole + 1].centerX() <= xSource) {
                indexSymbole++
            }

            val courant = boitesTriees[indexSymbole]
            val suivant = boitesTriees[Math.min(indexSymbole + 1, boitesTriees.size - 1)]

            // Two symbols sharing a centerX would make the ratio divide by zero, so the current
            // symbol's Y is used as is.
            val yMilieuSymbole = if (suivant.centerX() == courant.centerX()) {
                courant.centerY().toFloat()
            } else {
                val ratio = (xSource - courant.centerX()).toFloat() /
                    (suivant.centerX() - courant.centerX()).toFloat()
                // Clamping holds the Y flat at the end symbol's centre for columns before the
                // first symbol or after the last one.
                val ratioBorne = ratio.coerceIn(0f, 1f)
                courant.centerY() + ratioBorne * (suivant.centerY() - courant.centerY())
            }

            // The shift is measured from the median, so a column whose local centre sits on the
            // median is copied without vertical movement.
            val decalageY = Math.round(yMilieuSymbole - milieuLigne)
            val xCanevas = xSource - decalageX
            if (xCanevas < 0 || xCanevas >= largeurCanevas) continue

            for (yReconstitue in 0 until hauteurReconstituee) {
                // Output rows are mapped back to source rows around the line centre. With
                // coefficient 0.8 the rows spread out, and with coefficient 1 they copy one to
                // one.
                val ySource = Math.round(yCentreSource + (yReconstitue - yCentreSortie) * indexCourbure)
                    .coerceIn(0, hauteurLigne - 1)
                val yCanevas = Math.round(debutLigneY + yCentreSource + yReconstitue - yCentreSortie - decalageY)
                if (yCanevas < 0 || yCanevas >= hauteurCanevas) continue

                val pixel = pixelsLigne[ySource * largeurLigne + x]
                // Near-white pixels are skipped so that background does not overwrite what other
                // lines already drew on the shared canvas.
                if (!estQuasiBlanc(pixel)) {
                    sortie[yCanevas * largeurCanevas + xCanevas] = pixel
                }
            }
        }
    }

    data class BatchResult(
        val discardedByCapture: Map<Int, List<PageEntity>>,
        val framingWarningsByCapture: Map<Int, List<String>>,
        val illustrationCandidates: List<PageEntity> = emptyList()
    )

    data class DirectReadingResult(
        val gauche: String,
        val droite: String,
        val bitmap: Bitmap,
        val cropRect: Rect?,
        val bitmapVerify: Bitmap? = null
    )

    data class DemiPageResult(
        val bodyText: String,
        val confidence: Float,
        val layout: List<LayoutBlock>,
        val headerText: String,
        val folioCandidats: List<FolioCandidat>,
        val footnoteText: String?,
        val reconstructedImagePath: String? = null,
        val perspectiveSamples: List<PerspectiveSample> = emptyList(),
        val bitmapVerify: Bitmap? = null,
        val foliosRejetes: List<FolioCandidat> = emptyList()
    )

    data class FolioCandidat(val valeur: Int, val boite: Rect)

    /**
     * MÉTHODE DE DIAGNOSTIC :
     * Analyse la fiabilité du texte lu face à la courbure de la reliure.
     * Ne modifie pas la base de données. Loggue les dérives observées.
     */
    object FoldDiagnostic {
        private const val DTAG = "testOCRFoldDiag"

        /**
         * Only logs and reads nothing back. Any side other than exactly "GAUCHE" is measured as a
         * right page. A multi-word line with a word lacking a bounding box throws here.
         */
        fun analyzeCurvature(result: Text, side: String, label: String) {
            Log.i(DTAG, "--- Analyse Courbure $side [$label] ---")

            for (block in result.textBlocks) {
                for (line in block.lines) {
                    // On ne travaille que sur les lignes qui ont plusieurs mots
                    if (line.elements.size < 2) continue

                    // On trie les mots du bord du texte vers la reliure (le pli)
                    // Côté Gauche : pli à droite -> tri croissant X
                    // Côté Droit : pli à gauche -> tri décroissant X
                    val sortedElements = if (side == "GAUCHE") {
                        line.elements.sortedBy { it.boundingBox!!.left }
                    } else {
                        // Sorting by right edge, descending, puts the outer word first and the
                        // word nearest the fold last.
                        line.elements.sortedByDescending { it.boundingBox!!.right }
                    }

                    val firstWord = sortedElements.first()
                    val lastWord = sortedElements.last()

                    // Android y grows downward, so a positive drift means the fold-side word sits
                    // lower. For example, centres at 100 and 112 give a drift of 12px.
                    val firstBox = firstWord.boundingBox!!
                    val lastBox = lastWord.boundingBox!!

                    // Mesure la différence de hauteur Y entre le mot au bord libre et le mot tiré par le pli.
                    val verticalDrift = lastBox.centerY() - firstBox.centerY()

                    // Log.i diagnostique
                    Log.i(DTAG, "Ligne: '${line.text.take(10)}...' | Dérive: ${verticalDrift}px | Angle mot pliure: ${lastWord.angle}°")
                }
            }
        }
    }

    // --- Modèles de Données de Mise en Page (OCR) ---

    data class LayoutBlock(
        val text: String,
        val top: Int,
        val bottom: Int,
        val left: Int,
        val right: Int,
        // Position Y du bloc en fraction de la hauteur totale de la page.
        val yRatioFullPage: Float? = null,
        // Lignes déjà regroupées du bloc ; vide par défaut.
        val lines: List<LayoutLine> = emptyList()
    )

    // Modèle d'une ligne reconstituée pendant le parsing OCR.
    data class OcrLine(
        val text: String,
        val boundingBox: Rect,
        val angle: Float,
        val elements: List<Text.Element>
    )

    /**
     * Declaration order sets each constant's ordinal, so reordering changes any ordinal-based sort
     * or comparison. LayoutLine defaults to NORMAL.
     */
    enum class Taille { GROS, NORMAL, PETIT }

    // Une ligne de texte reconstituée pendant la procédure OCR. `mots` porte
    // la géométrie par mot de la ligne.
    data class LayoutLine(
        val text: String,
        val top: Int,
        val bottom: Int,
        val left: Int,
        val right: Int,
        val taille: Taille = Taille.NORMAL,
        val accentue: Boolean = false,
        val motsAccentues: Int = 0,
        val italique: Boolean = false,
        val motsItaliques: List<Int> = emptyList(),
        val mots: List<AplatissementPage.MotImage> = emptyList(),
        val motsLargeurImage: Int = 0
    )

    /**
     * Only text and confidence are required. The other fields fall back to null, 0 or an empty
     * string, so a text-only result needs just those two.
     */
    data class OcrResult(
        val text: String,
        val confidence: Float,
        val layoutJson: String? = null,          // JSON de mise en page, accompagne le TXT
        val avgLineHeightPx: Int = 0,
        val leadingHeaderText: String = "",
        val leadingPageNumber: Int? = null,
        val footnoteText: String? = null,
        val mappingLayers: MappingLayers? = null,
        // Cadres des blocs de la mise en page.
        val boxes: PageLayout? = null
    )

    // Échantillon de perspective : coefficient mesuré à l'ordonnée y.
    data class PerspectiveSample(val y: Int, val coefficient: Float)

    // Issue d'une tentative de reprise.
    data class ResultatReprise(
        val pageIdRetour: Int?,
        val message: String,
        val terminee: Boolean,
        val forcable: Boolean = false
    )
}
