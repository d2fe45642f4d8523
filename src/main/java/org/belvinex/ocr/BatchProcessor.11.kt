package org.belvinex.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

object BatchProcessor {

    private val tag = "BatchProcessor"

    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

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
                    maxPixels = 20000000L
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
}
