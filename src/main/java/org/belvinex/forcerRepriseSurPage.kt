/*
 * Forces a resume from the given page through BatchProcessor, passing this activity along.
 */
package org.belvinex

import org.belvinex.db.PageEntity
import org.belvinex.ocr.BatchProcessor

suspend fun MainActivity.forcerRepriseSurPage(pageLue: PageEntity): BatchProcessor.ResultatReprise {
    return BatchProcessor.forcerReprise(this, pageLue)
}
