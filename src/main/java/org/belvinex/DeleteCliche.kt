/*
 * Deletes each page row of the cliche with its image files, ignoring file errors, then the capture
 * file, returning deleteCaptures' result for the capture.
 */
package org.belvinex

import org.belvinex.ui.Cliche

suspend fun MainActivity.deleteCliche(cliche: Cliche): Int {
    for (page in cliche.pages) {
        db.pageDao().deletePage(page)
        listOfNotNull(page.pageImagePath, page.illustrationPath).forEach { path ->
            runCatching { java.io.File(path).delete() }
        }
    }
    runCatching { java.io.File(cliche.capture.filePath).delete() }
    return db.captureDao().deleteCaptures(listOf(cliche.capture))
}
