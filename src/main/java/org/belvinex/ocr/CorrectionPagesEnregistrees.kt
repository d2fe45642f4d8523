package org.belvinex.ocr

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import org.belvinex.Reglages
import org.belvinex.db.AppDatabase

/** Correction des pages déjà enregistrées : le correcteur est repassé sur
 *  les pages existantes. Un numéro de version gardé dans les réglages
 *  empêche de refaire le travail pour rien. */
object CorrectionPagesEnregistrees {

    /** Version à laquelle les pages enregistrées ont été corrigées. */
    const val VERSION = 10

    suspend fun lancer(context: Context) {
        // Raising VERSION makes the next call go over every saved page again.
        if (Reglages.versionCorrection >= VERSION) return

        // Read once, so every page in this run gets the same treatment even if the lexicon
        // finishes loading during the loop.
        val lexiqueChargé = Lexique.disponible
        val dao = AppDatabase.getDatabase(context).pageDao()
        val début = System.currentTimeMillis()
        var modifiées = 0
        val pages = dao.getAllPages()

        // La correction lexicale n'a lieu que si le lexique est chargé
        fun corriger(texte: String): String =
            if (lexiqueChargé) CorrecteurLexique.corriger(texte) else texte

        for (page in pages) {
            // Hyphen rejoining runs before lexical correction so the corrector sees whole words;
            // the quote pass runs even without the lexicon.
            val nouveauCorps = Guillemets.corps(
                corriger(
                    if (lexiqueChargé) Cesure.recollerTexte(page.bodyText) else page.bodyText
                )
            )
            // Un titre jugé peu plausible après correction est effacé
            val nouvelEnTête =
                if (lexiqueChargé) {
                    corriger(page.headerText).let {
                        if (!CorrecteurLexique.titrePlausible(it)) "" else it
                    }
                } else page.headerText
            val nouvelEnPied = corriger(page.footerText)
            // A page without footnotes keeps null.
            val nouvellesNotes = page.footnoteText?.let { corriger(it) }
            // Même traitement pour la mise en page
            val nouvelleMiseEnPage = page.layoutJson?.let {
                val corrigée = if (lexiqueChargé) corrigerMiseEnPage(recollerMiseEnPage(it)) else it
                Guillemets.miseEnPage(corrigée)
            }

            // On ne réécrit que si quelque chose a réellement changé
            if (nouveauCorps == page.bodyText
                && nouvelEnTête == page.headerText
                && nouvelEnPied == page.footerText
                && nouvellesNotes == page.footnoteText
                && nouvelleMiseEnPage == page.layoutJson
            ) continue

            dao.updatePage(
                page.copy(
                    bodyText = nouveauCorps,
                    headerText = nouvelEnTête,
                    footerText = nouvelEnPied,
                    footnoteText = nouvellesNotes,
                    layoutJson = nouvelleMiseEnPage
                )
            )
            modifiées++
        }

        // On ne conclut qu'une fois le lexique chargé : s'il ne l'est pas
        // encore, la correction lexicale n'a pas eu lieu et est à refaire
        if (lexiqueChargé) {
            Reglages.versionCorrection = VERSION
        }
        Log.i("Lexique", "pages enregistrées corrigées : $modifiées sur ${pages.size}" +
            " en ${System.currentTimeMillis() - début} ms")
    }

    /** Rejoue le recollage des césures sur les lignes de chaque bloc d'une
     *  mise en page (liste de blocs sérialisée) et en recompose le texte.
     *  En cas d'échec (JSON inconnu), on rend la mise en page intacte. */
    private fun recollerMiseEnPage(json: String): String {
        return try {
            val gson = Gson()
            val type = object : TypeToken<List<BatchProcessor.LayoutBlock>>() {}.type
            val blocs: List<BatchProcessor.LayoutBlock> = gson.fromJson(json, type)
            var recollage = false
            val rejoués = blocs.map { bloc ->
                val recollé = try {
                    // Only blocks with at least two lines can hold a split word; a failure here
                    // leaves just this block unchanged.
                    bloc.lines?.takeIf { it.size > 1 }?.let { Cesure.recollerLignes(it) }
                } catch (e: Exception) { null }
                if (recollé != null) {
                    // The second part of the pair is not used here.
                    val (lignes, _) = recollé
                    recollage = true
                    bloc.copy(lines = lignes, text = lignes.joinToString("\n") { it.text })
                } else bloc
            }
            // Sans aucun recollage, on rend le JSON d'origine
            if (!recollage) json else gson.toJson(rejoués)
        } catch (e: Exception) {
            Log.w("Lexique", "mise en page non recollée : ${e.message}")
            json
        }
    }

    private fun corrigerMiseEnPage(json: String): String {
        return try {
            val arbre = JsonParser.parseString(json)
            val modifié = parcourir(arbre)
            // The original string is returned when nothing changed, so Gson's re-serialisation
            // alone never counts as a change in the comparison that decides whether to rewrite the
            // page.
            if (modifié) Gson().toJson(arbre) else json
        } catch (e: Exception) {
            // Any parse or correction error leaves the layout as it was, so that page is not
            // rewritten for its layout.
            json
        }
    }

    /** Corrige récursivement les champs "text" ; indique si l'arbre a changé. */
    private fun parcourir(élément: JsonElement): Boolean {
        var modifié = false
        if (élément.isJsonObject) {
            val objet = élément.asJsonObject
            // Iterates over a copy of the entries, so rewriting a "text" value inside the loop
            // does not change the set being traversed.
            for ((clé, valeur) in objet.entrySet().toList()) {
                if (clé == "text" && valeur.isJsonPrimitive && valeur.asJsonPrimitive.isString) {
                    val corrigé = CorrecteurLexique.corriger(valeur.asString)
                    if (corrigé != valeur.asString) {
                        objet.addProperty(clé, corrigé)
                        modifié = true
                    }
                } else if (parcourir(valeur)) modifié = true
            }
        } else if (élément.isJsonArray) {
            for (e in élément.asJsonArray) if (parcourir(e)) modifié = true
        }
        return modifié
    }
}
