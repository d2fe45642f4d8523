/*
 * Shows a page's text in a scrolling TextView, highlights the word being read and scrolls it into
 * view. definir normalizes the raw text and records where each whitespace-separated word starts
 * and ends. surligner selects a word by its position in those offset arrays. appliquer rebuilds
 * the whole styled text whenever the content, the highlighted word or the inversion changes.
 * suivre scrolls by a fraction of the height when no word is being followed.
 */
package org.belvinex.ecran

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max

/** Le texte de la page, dans une police nette, le mot en cours surligné
    (fond et couleur). Grandeur fixe, enjambements recollés au rendu.
    Couleurs selon le réglage d'inversion. */
class PageTexte(ctx: Context) : ScrollView(ctx) {

    private val vue = TextView(ctx).apply {
        setPadding(64, 90, 64, 400)
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        setLineSpacing(0f, 1.25f)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f)
    }
    private var contenu = ""
    private var debuts = IntArray(0)
    private var fins = IntArray(0)
    private var jeton = -1
    private var ligneSuivie = -1
    var inverse = true
        set(v) { if (field != v) { field = v; appliquer() } }

    init {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        addView(vue)
        appliquer()
    }

    /**
     * Single line breaks become a space, and any run of blank lines becomes exactly one blank
     * line. For example, "a\nb\n\n\nc" becomes "a b\n\nc".
     */
    fun definir(brut: String) {
        // paragraphes conservés, enjambements de COUPURE recollés
        contenu = brut.replace(Regex("[ \\t]*\\n[ \\t]*\\n\\s*"), "\u0000")
                      .replace(Regex("[ \\t]*\\n[ \\t]*"), " ")
                      .replace("\u0000", "\n\n")
                      .trim()
        // debuts holds inclusive starts and fins holds exclusive ends, both indexed by word order,
        // which is the index that surligner expects.
        val ms = Regex("\\S+").findAll(contenu).toList()
        debuts = IntArray(ms.size) { ms[it].range.first }
        fins = IntArray(ms.size) { ms[it].range.last + 1 }
        // These resets make the next highlight, even at the same index, redraw and scroll.
        jeton = -1
        ligneSuivie = -1
        appliquer()
        scrollTo(0, 0)
    }

    /** Fraction de descente (0 = haut, 1 = bas). */
    fun suivre(r: Float) {
        // With a 3000 px text and a 1000 px viewport, max is 2000, so r = 0.5 scrolls to 1000.
        val max = max(0, vue.height - height)
        val cible = (r.coerceIn(0f, 1f) * max).toInt()
        // A 4 px dead band keeps small changes from restarting the smooth scroll.
        if (abs(cible - scrollY) > 4) smoothScrollTo(0, cible)
    }

    /** Mot lu : surligné (fond et couleur) puis ramené dans le champ. */
    fun surligner(index: Int) {
        if (index == jeton) return
        jeton = index
        appliquer()
        // An out-of-range index such as -1 has already cleared the highlight through appliquer,
        // and it causes no scroll.
        if (index < 0 || index >= debuts.size) return
        // défilement dès que le mot a une géométrie de ligne
        val d = debuts
        vue.post {
            // If definir ran before this runnable, debuts is a new array, so the stale index is
            // ignored.
            if (d !== debuts) return@post
            val l = vue.layout ?: return@post
            val ligne = l.getLineForOffset(debuts[index])
            // Words on the same line cause no scroll, only a change of line does.
            if (ligne != ligneSuivie) {
                ligneSuivie = ligne
                val top = vue.top + l.getLineTop(ligne) - height * 0.35f
                smoothScrollTo(0, max(0, top.toInt()))
            }
        }
    }

    private fun appliquer() {
        val fond = if (inverse) Color.BLACK else Color.WHITE
        setBackgroundColor(fond)
        vue.setTextColor(if (inverse) Color.YELLOW else Color.BLACK)
        val sps = SpannableString(contenu)
        if (jeton in debuts.indices) {
            sps.setSpan(BackgroundColorSpan(if (inverse) 0xFF00FFFF.toInt() else 0xFF1565C0.toInt()),
                        debuts[jeton], fins[jeton], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sps.setSpan(ForegroundColorSpan(if (inverse) Color.BLACK else Color.WHITE),
                        debuts[jeton], fins[jeton], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        vue.text = sps
    }
}
