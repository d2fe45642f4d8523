/*
 * Collects page dimensions and box layouts through chained calls, then wraps them in a PageLayout.
 * Each addBox call packs its metric arguments into a ReflowMetrics and appends one BoxLayout, so
 * boxes keep the order they were added.
 */
package org.belvinex.ocr

/**
 * Builder for PageLayout data structure.
 */
class PageLayoutBuilder {
    /**
     * Width and height stay 0f unless setPageDimensions is called before build.
     */
    private var pageWidth: Float = 0f
    private var pageHeight: Float = 0f
    private val boxes = mutableListOf<BoxLayout>()
    
    fun setPageDimensions(width: Float, height: Float): PageLayoutBuilder {
        pageWidth = width
        pageHeight = height
        return this
    }
    
    fun addBox(
        id: String,
        bounds: BoxBounds,
        fontSizePt: Float,
        conformityRatio: Float,
        conformityPercent: Float,
        status: String,
        paragraphs: List<ParagraphLayout> = emptyList()
    ): PageLayoutBuilder {
        // Arguments are passed by position, so their order must match the BoxLayout and
        // ReflowMetrics constructors.
        boxes.add(
            BoxLayout(
                id,
                bounds,
                ReflowMetrics(
                    fontSizePt,
                    conformityRatio,
                    conformityPercent,
                    status
                ),
                paragraphs
            )
        )
        return this
    }
    
    fun build(): PageLayout {
        return PageLayout(
            page = PageContent(
                dimensions = PageDimensions(pageWidth, pageHeight),
                boxes = boxes
            )
        )
    }
}
