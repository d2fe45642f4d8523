package org.belvinex

import org.belvinex.db.PageEntity

// Renumerote la page puis reordonne les cotes de sa capture.
suspend fun MainActivity.updatePageNumber(p: PageEntity, num: Int) {
            // Only num changes in the copy; rangerCotes gets captureId from the original p.
            db.pageDao().updatePage(p.copy(num = num))
            rangerCotes(p.captureId)
        }
