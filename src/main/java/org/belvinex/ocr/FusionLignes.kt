package org.belvinex.ocr

/**
 * Fusion physique des lignes (agrafage).
 *
 * Règle DÉTERMINISTE : deux lignes sont agrafées quand l'une commence juste après la fin de
 * l'autre (début de la droite au-delà de `x1 - 3` de la gauche), avec un recouvrement vertical
 * d'au moins la moitié de la plus petite hauteur, et tant que la ligne de droite ne dépasse pas
 * 1,8 fois cette hauteur. Les lignes courtes recouvertes au moins à moitié par les autres lignes
 * sont ensuite supprimées comme doublons.
 */
object FusionLignes {
  class Resultat(val lignes: List<BatchProcessor.LayoutLine>, val detail: List<String>) {
    val modifie: Boolean get() = detail.isNotEmpty()
  }

  fun nettoyer(entree: List<BatchProcessor.LayoutLine>): Resultat {
    val detail = mutableListOf<String>()
    // An empty word list would make maxOf and minOf throw further down, so the input is returned
    // unchanged in that case.
    if (entree.size < 2 || entree.any { it.mots.isEmpty() }) return Resultat(entree, detail)
    val l = entree.toMutableList()
    var modif = true
    while (modif) {
      modif = false
      outer@ for (i in l.indices) {
        for (j in l.indices) {
          if (i == j) continue
          val g = l[i]; val d = l[j]
          val droiteGauche = g.mots.maxOf { it.x1 }
          val gaucheDroite = d.mots.minOf { it.x0 }
          // d may start up to 3 units before the right edge of g and still count as following it.
          if (gaucheDroite < droiteGauche - 3) continue
          // ordre horizontal : g à gauche, d à droite ; fin de g ≈ début de d
          val mg = g.mots.maxByOrNull { it.x1 }!!
          val md = d.mots.minByOrNull { it.x0 }!!
          val hg = mg.y1 - mg.y0; val hd = md.y1 - md.y0
          val min = minOf(hg, hd)
          val recouvrementV = minOf(mg.y1, md.y1) - maxOf(mg.y0, md.y0)
          // For word heights 10 and 20, min is 10, so at least 5 of vertical overlap is required.
          if (min <= 0 || recouvrementV * 2 < min) continue
          // garde-fou : l'enveloppe verticale de la ligne de droite ne doit pas dépasser 1,8 fois la hauteur de référence
          val hauteurD = d.mots.maxOf { it.y1 } - d.mots.minOf { it.y0 }
          // With min = 10, a right line whose words span more than 18 vertically is not merged.
          if (hauteurD > min * 1.8f) continue
          val fusionne = souder(g, d)
          detail.add("RANGEE soudee \"${g.text.takeLast(30)}\" + \"${d.text.take(30)}\"")
          val (a, b) = if (i < j) i to j else j to i
          // The higher index is removed first so the lower one stays valid. The merged line takes
          // the lower slot.
          l.removeAt(b); l.removeAt(a); l.add(a, fusionne)
          modif = true
          // Indices have shifted, so the scan restarts. The loop ends after a full pass finds no
          // pair.
          break@outer
        }
      }
    }
    // Second cas : une ligne courte (≤ 3 mots) dont les mots sont recouverts au moins à moitié
    // par les autres lignes est un doublon et est retirée.
    var i = 0
    while (i < l.size) {
      val g = l[i]; val gm = g.mots
      if (gm.size <= 3) {
        var surf = 0L; for (x in gm) surf += aire(x)
        var chev = 0L
        for (mot in gm) {
          var ch = 0L
          for ((k, x) in l.withIndex()) { if (k == i) continue
            for (y in x.mots) ch += inter(mot, y) }
          // Capped at the word's own area, so a word covered by several lines counts at most once.
          chev += ch.coerceAtMost(aire(mot))
        }
        if (surf > 0 && 2 * chev >= surf) {
          detail.add("DOUBLON supprime \"${g.text}\" (${100 * chev / surf} % recouvert)")
          l.removeAt(i)
          // i is not advanced because the next line has moved into slot i.
          continue
        }
      }
      i++
    }
    // When nothing changed, the input list itself is returned. Otherwise lines are sorted by the
    // median of their word centre heights; with 4 words, this is the third sorted value.
    return if (detail.isEmpty()) Resultat(entree, detail)
    else Resultat(l.sortedBy { it.mots.map { m -> (m.y0 + m.y1) / 2 }.sorted()[it.mots.size / 2] }, detail)
  }

  private fun aire(m: AplatissementPage.MotImage) =
    ((m.x1 - m.x0).coerceAtLeast(0).toLong() * (m.y1 - m.y0).coerceAtLeast(0))
  private fun inter(a: AplatissementPage.MotImage, b: AplatissementPage.MotImage): Long {
    val w = minOf(a.x1, b.x1) - maxOf(a.x0, b.x0); val h = minOf(a.y1, b.y1) - maxOf(a.y0, b.y0)
    return if (w > 0 && h > 0) w.toLong() * h else 0
  }

  private fun souder(g: BatchProcessor.LayoutLine, d: BatchProcessor.LayoutLine): BatchProcessor.LayoutLine {
    // Italic word indices of d are shifted by g's word count, so they point past g's words.
    val nGauche = g.text.trim().split(Regex("\\s+")).size
    val base = if (g.mots.size >= d.mots.size) g else d
    return g.copy(
      text = g.text.trimEnd() + " " + d.text.trimStart(),
      top = minOf(g.top, d.top), bottom = maxOf(g.bottom, d.bottom),
      left = minOf(g.left, d.left), right = maxOf(g.right, d.right),
      taille = base.taille,
      accentue = base.accentue,
      // la partie gauche garde ses marques ; la droite est décalée d'autant de mots (ses mots
      // accentués de tête ne prolongent que ceux d'une gauche toute accentuée)
      motsAccentues = if (g.motsAccentues >= nGauche) nGauche + d.motsAccentues else g.motsAccentues,
      italique = base.italique,
      motsItaliques = g.motsItaliques + d.motsItaliques.map { it + nGauche },
      mots = g.mots + d.mots
    )
  }
}
