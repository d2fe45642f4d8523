/*
 * Serializable box that pairs an id and bounds with reflow metrics and paragraph layouts.
 */
package org.belvinex.ocr

import kotlinx.serialization.Serializable

@Serializable
data class BoxLayout(
    val id: String,
    val bounds: BoxBounds,
    val reflow: ReflowMetrics,
    val paragraphs: List<ParagraphLayout>
)
