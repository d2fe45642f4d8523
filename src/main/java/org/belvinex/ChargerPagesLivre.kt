/*
 * Returns the pages that the page DAO lists for the written page's book id.
 */
package org.belvinex

import org.belvinex.db.PageEntity

internal suspend fun chargerPagesLivre(activity: MainActivity, ecrite: PageEntity): List<PageEntity> {
    return activity.db.pageDao().getPagesByBook(ecrite.bookId)
}
