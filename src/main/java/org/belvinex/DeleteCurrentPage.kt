/*
 * Deletes one page row, then its non-null image files, ignoring any file deletion failure.
 */
package org.belvinex

import org.belvinex.db.PageEntity

suspend fun MainActivity.deleteCurrentPage(page: PageEntity) {
    db.pageDao().deletePage(page)

    listOfNotNull(page.pageImagePath, page.illustrationPath).forEach { path ->
        runCatching { java.io.File(path).delete() }
    }
}
