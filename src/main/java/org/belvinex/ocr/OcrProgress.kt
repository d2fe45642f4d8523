/*
 * Snapshot of page OCR progress, with a percentage and time estimates extrapolated from the
 * average time per processed page.
 */
package org.belvinex.ocr

/**
 * Données de progression du traitement OCR des pages
 */
data class OcrProgress(
    val remaining: Int,
    val processed: Int,
    val totalToProcess: Int,
    val pagesCreated: Int,
    val missingInBatch: Set<Int>,
    val startTimeMs: Long
) {
    /**
     * Zero total gives 0.
     */
    fun getProgressPercent(): Float = if (totalToProcess == 0) 0f else (processed.toFloat() / totalToProcess.toFloat()) * 100f

    /**
     * For example, 6000 ms for 3 pages gives 2000 ms per page, so 9 remaining pages give 18000 ms;
     * it returns 0 until a page is processed.
     */
    fun getEstimatedRemainingMs(): Long {
        if (processed == 0) return 0L
        val elapsed = System.currentTimeMillis() - startTimeMs
        val avgTimePerPage = elapsed.toFloat() / processed
        return (avgTimePerPage * remaining).toLong()
    }

    fun getEstimatedTotalMs(): Long {
        if (processed == 0) return 0L
        val elapsed = System.currentTimeMillis() - startTimeMs
        val avgTimePerPage = elapsed.toFloat() / processed
        return (avgTimePerPage * totalToProcess).toLong()
    }
}
