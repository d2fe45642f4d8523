package org.belvinex.ui

// Default item key: no explicit key is provided for grid items.
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Null makes the lazy grid fall back to its default position-based key.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
