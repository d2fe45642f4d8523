package org.belvinex

import org.belvinex.db.PageEntity

// Renumerote la page puis reordonne les cotes de sa capture.
suspend fun MainActivity.updatePageNumber(p: PageEntity, num: Int) {
            // Only the confirmed number changes in the copy; rangerCotes gets captureId from p.
            db.pageDao().updatePage(p.copy(confirmedPageNum = num))
            rangerCotes(p.captureId)
        }
