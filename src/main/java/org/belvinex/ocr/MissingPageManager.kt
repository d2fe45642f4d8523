package org.belvinex.ocr

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Gère les pages manquantes avec distinction entre signalement et bénédiction intentionnelle.
 *
 * Format JSON de persistentMissingPages :
 * [{"pageNum": 101, "isIntentional": false, "detectedBatch": 1234567890}, ...]
 */
object MissingPageManager {

    data class MissingPage(
        val pageNum: Int,
        val isIntentional: Boolean = false,
        val detectedBatch: Long = System.currentTimeMillis()
    )

    private val gson = Gson()

    /**
     * Désérialise le JSON de persistentMissingPages en Set<MissingPage>.
     */
    fun parseMissingPages(json: String?): Set<MissingPage> {
        if (json.isNullOrBlank()) return emptySet()
        return try {
            val type = object : TypeToken<List<MissingPage>>() {}.type
            (gson.fromJson<List<MissingPage>>(json, type) ?: emptyList()).toSet()
        } catch (e: Exception) {
            // Malformed JSON counts as no pages, so a later merge or toggle rewrites it with only
            // the new data.
            emptySet()
        }
    }

    /**
     * Sérialise un Set<MissingPage> en JSON.
     */
    fun serializeMissingPages(pages: Set<MissingPage>): String {
        // Sorted by page number so the output order does not depend on set iteration.
        return gson.toJson(pages.sortedBy { it.pageNum })
    }

    /**
     * Ajoute de nouvelles pages manquantes (celles signalées, par défaut non-intentionnelles).
     */
    fun mergeMissingPages(existingJson: String?, newMissing: Set<Int>): String {
        val existing = parseMissingPages(existingJson).toMutableSet()
        newMissing.forEach { pageNum ->
            if (!existing.any { it.pageNum == pageNum }) {
                existing.add(MissingPage(pageNum, isIntentional = false))
            }
        }
        return serializeMissingPages(existing)
    }

    /**
     * Bascule le statut intentionnel d'une page spécifique.
     */
    fun toggleIntentional(json: String?, pageNum: Int, isIntentional: Boolean): String {
        val pages = parseMissingPages(json).toMutableSet()
        val page = pages.firstOrNull { it.pageNum == pageNum }
        // An unknown page number leaves the pages unchanged, though the JSON is still
        // re-serialized.
        if (page != null) {
            pages.remove(page)
            // copy keeps the original detectedBatch.
            pages.add(page.copy(isIntentional = isIntentional))
        }
        return serializeMissingPages(pages)
    }

    /**
     * Extrait uniquement les pages signalables (non-intentionnelles).
     */
    fun getReportableMissingPages(json: String?): Set<Int> {
        val pages = parseMissingPages(json)
        return pages.filter { !it.isIntentional }.map { it.pageNum }.toSet()
    }

    /**
     * Extrait les pages marquées comme intentionnelles.
     */
    fun getIntentionalMissingPages(json: String?): Set<Int> {
        val pages = parseMissingPages(json)
        return pages.filter { it.isIntentional }.map { it.pageNum }.toSet()
    }
}
