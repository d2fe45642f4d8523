/*
 * Writes the cropped page to the database, then clears the crop selection; failures are logged,
 * not rethrown.
 */
package org.belvinex

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import org.belvinex.db.AppDatabase
import org.belvinex.db.PageEntity

suspend fun saveCroppedIllustration(
    context: Context,
    updatedPage: PageEntity,
    selectedPageForCrop: MutableState<PageEntity?>,
) {
    try {
        val db = AppDatabase.getDatabase(context)
        val pageDao = db.pageDao()

        pageDao.updatePage(updatedPage)
        // Skipped when the update throws, keeping the crop selection open.
        selectedPageForCrop.value = null
    } catch (e: Exception) {
        Log.e("IllustrationCrop", "Error saving cropped illustration", e)
    }
}
