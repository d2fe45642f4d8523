package org.belvinex.ocr

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Remise en page des guillemets anglais (“ ” " ″ „).
 *
 * Un guillemet isolé (un seul dans le paragraphe) est retiré, avec l'espace qui le suit
 * s'il est entouré d'espaces ; dès qu'il y en a plusieurs, on garde tout.
 */
object Guillemets {
  private val ANGLAIS = charArrayOf('“', '”', '"', '″', '„')

  private fun nombre(t: String) = t.count { it in ANGLAIS }

  private fun retirer(t: String): String {
    val i = t.indexOfFirst { it in ANGLAIS }
    if (i < 0) return t
    val gaucheEspace = i > 0 && t[i - 1] == ' '
    val droiteEspace = i + 1 < t.length && t[i + 1] == ' '
    return when {
      // A mark between two spaces goes with the space after it: "a “ b" becomes "a b".
      gaucheEspace && droiteEspace -> t.removeRange(i, i + 2)
      else -> t.removeRange(i, i + 1)
    }
  }

  /** Un paragraphe (suite de lignes) : retire le guillemet s'il est unique. */
  fun paragraphe(t: String): String = if (nombre(t) == 1) retirer(t) else t

  /** Sur le corps de texte brut : traite chaque paragraphe (séparé par une ligne vide) séparément. */
  fun corps(t: String): String =
    if (t.any { it in ANGLAIS }) t.split("\n\n").joinToString("\n\n") { paragraphe(it) } else t

  /** Sur le JSON de mise en page : retire le guillemet unique d'un bloc de lignes, sur la ligne qui le porte. */
  fun miseEnPage(json: String): String {
    if (json.none { it in ANGLAIS }) return json
    return try {
      val gson = Gson(); val root = JsonParser.parseString(json)
      var modif = false
      fun parcourir(e: JsonElement) {
        if (e.isJsonObject) {
          val o = e.asJsonObject
          val lines = o.get("lines")?.takeIf { it.isJsonArray }?.asJsonArray
          if (lines != null) {
            val textes = lines.mapNotNull { it.takeIf { l -> l.isJsonObject }?.asJsonObject?.get("text")?.takeIf { t -> t.isJsonPrimitive }?.asString }
            // The count covers the whole block, so a mark is removed only when it is the only one
            // across all its lines.
            if (textes.sumOf { nombre(it) } == 1) {
              for (l in lines) {
                val lo = l.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val txt = lo.get("text")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
                if (nombre(txt) == 1) { lo.addProperty("text", retirer(txt)); modif = true; break }
              }
            }
          }
          // Keys are copied before the loop, and nested objects, including the lines themselves,
          // are visited too.
          for (cle in o.entrySet().map { it.key }) parcourir(o.get(cle))
        } else if (e.isJsonArray) for (x in e.asJsonArray) parcourir(x)
      }
      parcourir(root)
      // Re-serialising only on change keeps the original formatting otherwise. Any parse error
      // also returns the input unchanged.
      if (modif) gson.toJson(root) else json
    } catch (e: Exception) { json }
  }
}
