/*
 * Row shape for per-book page counts: book id and total.
 */
package org.belvinex.db

data class PagesDuLivre(
    val livre: Int,
    val pages: Int
)
