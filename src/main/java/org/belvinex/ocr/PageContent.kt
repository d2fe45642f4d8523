/*
 * Serializable page record pairing the page's dimensions with its list of box layouts.
 */
package org.belvinex.ocr

import kotlinx.serialization.Serializable

@Serializable
data class PageContent(
    val dimensions: PageDimensions,
    val boxes: List<BoxLayout>
)
