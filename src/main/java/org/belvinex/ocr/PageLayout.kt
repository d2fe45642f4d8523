/*
 * Serializable top-level wrapper that nests one PageContent under the property page.
 */
package org.belvinex.ocr

import kotlinx.serialization.Serializable

@Serializable
data class PageLayout(
    val page: PageContent
)
