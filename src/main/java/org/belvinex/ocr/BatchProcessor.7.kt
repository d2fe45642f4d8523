package org.belvinex.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.belvinex.Reglages
import org.belvinex.db.AppDatabase
import org.belvinex.db.CaptureEntity
import org.belvinex.db.PageEntity

// --- CŒUR DU SYSTÈME : LE PILOTE (BATCH PROCESSOR) ---

/**
 * L'orchestrateur principal.
 * Il coordonne le traitement des photos capturées et l'interaction avec la base de données.
 */
object BatchProcessor {
    // Dernier folio accepté et derniers titres retenus, d'une capture à l'autre
    private var lastAcceptedPageNum: Int? = null
    private var lastTitleLeft: String? = null
    private var lastTitleRight: String? = null
    private val tag = "BatchProcessor"
    // Moteur OCR de Google ML Kit
    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    // Outil pour convertir les données en JSON
    private val gson = Gson()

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
        // A missing or undecodable file returns no warnings and leaves the capture status
        // untouched.
        if (!imageFile.exists()) return emptyList()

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
        } ?: return emptyList()

        // This runs outside the try, so its exceptions are not logged by the catch below.
        mediumBitmap = SensPhoto.verifier(context, mediumBitmap, recognizer)

        try {
            // 5. EXÉCUTION DE L'OCR (ML Kit)
            Reglages.init(context)
            // Papier quasi transparent (feuille très fine) : BandesAvantOcr en tient compte.
            BandesAvantOcr.setClairPresentation(Reglages.papierTransparent)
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
            val titreGaucheValide = processCaptureValidateTitle(donnéesGauche.headerText, lastTitleLeft, "GAUCHE")
            val titreDroiteValide = processCaptureValidateTitle(donnéesDroite.headerText, lastTitleRight, "DROITE")
            lastTitleLeft = titreGaucheValide
            lastTitleRight = titreDroiteValide
            // 9. ANALYSE DE LA PAGINATION (NUMÉROS DE PAGES)
            // Écart de position toléré entre les deux folios : 10 % de la demi-largeur.
            val margeDeVision = (mediumBitmap.width / 2.0f) * 0.10f
            // This is read once before any update, so both sides are judged against the previous
            // capture's folio.
            val dernierFolio = lastAcceptedPageNum
            var folioGauchePresume: Int? = null
            var folioDroitePresume: Int? = null

            // Candidats de folio retenus de chaque côté
            val ensembleGauche = processCaptureCandidatsDeBase(dernierFolio, donnéesGauche.folioCandidats)
            val ensembleDroit = processCaptureCandidatsDeBase(dernierFolio, donnéesDroite.folioCandidats)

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
                lastAcceptedPageNum = folioDroitePresume
            } else {
                // Si aucun retenu, on prend le meilleur score de chaque côté séparément
                val meilleurGauche = processCaptureMeilleurCandidatSeul(dernierFolio, 30, ensembleGauche, "GAUCHE")
                val meilleurDroite = processCaptureMeilleurCandidatSeul(dernierFolio, 30, ensembleDroit, "DROITE")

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
                        lastAcceptedPageNum = folioDroitePresume ?: folioGauchePresume
                        Log.d(tag, "Folio droite déduit par symétrie : $folioDroitePresume (gauche=$meilleurGauche)")
                    } else if (meilleurDroite != null) {
                        folioDroitePresume = meilleurDroite
                        // A right folio of 1 would give 0, which is outside 1..600, so the left
                        // folio stays null.
                        folioGauchePresume = (meilleurDroite - 1).takeIf { it in 1..600 }
                        lastAcceptedPageNum = folioDroitePresume
                        Log.d(tag, "Folio gauche déduit par symétrie : $folioGauchePresume (droite=$meilleurDroite)")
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

            // pageNumber and folioNumber both take the presumed folio and may be null. Top notes
            // are always stored empty.
            db.pageDao().insertPage(PageEntity(captureId = capture.id, bookId = capture.bookId, pageNumber = folioGauchePresume, folioNumber = folioGauchePresume, side = "GAUCHE", headerText = titreGaucheValide, bodyText = corpsGaucheNettoye, topNotesText = "", footnoteText = donnéesGauche.footnoteText, confidenceScore = donnéesGauche.confidence, imagePath = pathGauche, layoutTopNotesRaw = Guillemets.miseEnPage(gson.toJson(donnéesGauche.layout))))
            db.pageDao().insertPage(PageEntity(captureId = capture.id, bookId = capture.bookId, pageNumber = folioDroitePresume, folioNumber = folioDroitePresume, side = "DROITE", headerText = titreDroiteValide, bodyText = corpsDroiteNettoye, topNotesText = "", footnoteText = donnéesDroite.footnoteText, confidenceScore = donnéesDroite.confidence, imagePath = pathDroite, layoutTopNotesRaw = Guillemets.miseEnPage(gson.toJson(donnéesDroite.layout))))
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
}
