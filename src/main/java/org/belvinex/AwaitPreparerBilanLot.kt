/*
 * Suspending wrapper that forwards photo and page counts to preparerBilanLot.
 */
package org.belvinex

suspend fun MainActivity.awaitPreparerBilanLot(photos: Int, pagesLot: Int) {
        preparerBilanLot(photos, pagesLot)
    }
