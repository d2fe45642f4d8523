/*
 * Loads every page of the active book from the database in a coroutine and publishes the list
 * through allPages.
 */
package org.belvinex

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.belvinex.db.AppDatabase
import org.belvinex.db.PageEntity

internal fun launchBookPagesLoad(
    scope: CoroutineScope,
    context: Context,
    allPages: MutableState<List<PageEntity>>,
    activeBookId: Int?
) {
    // With no active book, nothing is launched and allPages keeps its previous list.
    if (activeBookId != null) {
        scope.launch {
            val db = AppDatabase.getDatabase(context)
            allPages.value = db.pageDao().getPagesByBook(activeBookId)
        }
    }
}
