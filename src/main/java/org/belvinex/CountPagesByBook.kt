package org.belvinex

/**
 * Retourne le nombre de pages enregistrées par livre, ou une carte vide en cas d'erreur.
 */
internal suspend fun MainActivity.countPagesByBook(): Map<Int, Int> = try {
    // If a book id appears twice, the last row's count is kept.
    db.pageDao().compterPagesParLivre().associate { it.livre to it.pages }
} catch (_: Exception) { emptyMap() }
