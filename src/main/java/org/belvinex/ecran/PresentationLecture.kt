/*
 * Drives the secondary display from successive Vue snapshots given to maj. Outside reading it
 * shows a welcome text. In reading it shows a header over either PageImage or PageTexte. When the
 * page key changes, the text surface is filled at once, while word boxes and the bitmap are
 * prepared on a background thread and handed to the image surface. A counter discards results from
 * loads that a newer page has superseded. onCreate must run before maj, because the views are
 * lateinit.
 */
package org.belvinex.ecran

import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONArray
import java.io.File
import kotlin.concurrent.thread

/** Présentation sur l'écran secondaire : un accueil hors lecture, et en
    lecture un en-tête avec deux surfaces, image pour le format image,
    texte pour le format texte. */
class PresentationLecture(context: Context, display: Display) : Presentation(context, display) {

    private lateinit var image: PageImage
    private lateinit var texte: PageTexte
    private lateinit var entete: TextView
    private lateinit var accueil: TextView
    /**
     * Key of the page currently loaded into both surfaces.
     */
    private var cle = ""
    /**
     * Incremented for each new page. A background result is applied only if its token still equals
     * this value.
     */
    private var chargement = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val racine = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
        image = PageImage(context)
        texte = PageTexte(context).apply { visibility = View.GONE }
        entete = TextView(context).apply {
            setTextColor(Color.YELLOW); textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setBackgroundColor(0xCC000000.toInt())
            setPadding(32, 10, 32, 10); gravity = Gravity.CENTER
        }
        accueil = TextView(context).apply {
            setTextColor(Color.YELLOW); textSize = 44f
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
        }
        // Children added later draw on top, so accueil covers everything when it is visible, and
        // entete sits over both surfaces. -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        racine.addView(image, FrameLayout.LayoutParams(-1, -1))
        racine.addView(texte, FrameLayout.LayoutParams(-1, -1))
        racine.addView(entete, FrameLayout.LayoutParams(
            -1, -2, Gravity.TOP))
        racine.addView(accueil, FrameLayout.LayoutParams(-1, -1))
        setContentView(racine)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        accueil.text = "BelviNex"
    }

    /** Met l'affichage à jour selon la vue reçue. */
    fun maj(v: EcranSansFil.Vue) {
        val p = v.page
        // Reading needs both the "lecture" screen and a page. Otherwise the welcome message
        // describes what the phone is doing.
        val lecture = v.ecran == "lecture" && p != null
        if (!lecture) {
            accueil.visibility = View.VISIBLE
            entete.visibility = View.GONE
            accueil.text = "BelviNex\n\n" + when (v.ecran) {
                "loupe", "loupeocr" -> "Loupe sur le téléphone"
                "capture", "reprise", "couverture" -> "Photographie en cours sur le téléphone"
                else -> if (v.livre.isNotBlank())
                    "« ${v.livre} »\nOuvrez la lecture sur le téléphone"
                else "Choisissez un livre sur le téléphone"
            }
            // The surfaces are left untouched, so they keep their last page while hidden.
            return
        }
        accueil.visibility = View.GONE
        entete.visibility = View.VISIBLE
        // A confirmed page number takes precedence over a detected one.
        val n = p!!.confirmedPageNum ?: p.detectedPageNum
        entete.text = (if (v.livre.isNotBlank()) "${v.livre} · " else "") +
            (if (n == null) "page sans numéro" else "page ${n.toInt()}")
        // nouvelle page : préparer les deux surfaces, la bonne sera visible
        val nouvelle = "${p.id}|${p.pageImagePath}|${p.bodyText.hashCode()}"
        if (nouvelle != cle) {
            cle = nouvelle
            texte.definir(p.bodyText)
            val jeton = ++chargement
            val cheminImage = p.pageImagePath
            val jsonMots = p.layoutJson
            // JSON parsing and bitmap decoding stay off the UI thread. The result is posted back
            // to the image view's thread.
            thread(isDaemon = true) {
                val (mots, largeur) = lireMots(jsonMots)
                val img = cheminImage?.let { decoder(it, 1920) }
                image.post { if (jeton == chargement) image.definir(img, mots, largeur) }
            }
        }
        // le format choisit la surface visible
        image.inverse = v.inverse
        texte.inverse = v.inverse
        // Colour and contrast settings are applied on every call, even when the page is unchanged.
        image.reglerContraste(v.gain, v.pointNoir)
        image.visibility = if (v.texte) View.GONE else View.VISIBLE
        texte.visibility = if (v.texte) View.VISIBLE else View.GONE
        if (v.texte) {
            // A word index of 0 or more takes precedence over the scroll fraction, which is then
            // ignored.
            if (v.motTexte >= 0) { texte.surligner(v.motTexte); return }  // mot lu prioritaire sur le défilement
            texte.surligner(-1)
            texte.suivre(v.defilement)
        } else {
            // Highlighted boxes likewise take precedence over scrolling. An empty list clears them
            // first.
            if (v.surlignes.isNotEmpty()) { image.surligner(v.surlignes); return }
            image.surligner(emptyList())
            image.suivre(v.defilement)
        }
    }

    /** mots aplatis dans l'ordre du JSON, avec leur numéro de ligne,
        + largeur de l'image de mise en page. */
    private fun lireMots(json: String?): Pair<List<MotPage>, Int> {
        val mots = mutableListOf<MotPage>()
        if (json.isNullOrBlank()) return mots to 0
        // Unparsable JSON yields no words and a width of 0.
        val paves = try { JSONArray(json) } catch (e: Exception) { return mots to 0 }
        var largeur = 0
        var num = 0
        try {
            for (i in 0 until paves.length()) {
                val lignes = paves.getJSONObject(i).optJSONArray("lines") ?: continue
                for (j in 0 until lignes.length()) {
                    val ligne = lignes.getJSONObject(j)
                    // The width is taken from the first line with a nonzero motsLargeurImage,
                    // since optInt gives 0 when the key is absent.
                    if (largeur == 0) largeur = ligne.optInt("motsLargeurImage")
                    val arr = ligne.optJSONArray("mots")
                    if (arr != null) {
                        for (k in 0 until arr.length()) {
                            val w = arr.getJSONObject(k)
                            mots += MotPage(w.optInt("x0"), w.optInt("y0"),
                                w.optInt("x1"), w.optInt("y1"), num)
                        }
                    }
                    num++
                }
            }
        } catch (e: Exception) {
            // JSON incomplet : on garde ce qui a déjà été lu
        }
        return mots to largeur
    }

    /**
     * Halves the sample size while the decoded width would stay at or above largeur. For a 5000 px
     * wide file and largeur 1920, e becomes 2, giving about 2500 px. If the bounds cannot be read,
     * outWidth is negative and e stays 1. Any Throwable, including running out of memory, yields
     * null.
     */
    private fun decoder(chemin: String, largeur: Int): Bitmap? = try {
        if (!File(chemin).exists()) null else {
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(chemin, opt)
            var e = 1
            while (opt.outWidth / (e * 2) >= largeur) e *= 2
            BitmapFactory.decodeFile(chemin, BitmapFactory.Options().apply { inSampleSize = e })
        }
    } catch (_: Throwable) { null }
}
