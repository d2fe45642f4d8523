/*
 * Gives every grid index a null content type.
 */
package org.belvinex.ui

class TypeElementGrille(
    private val items: List<Cliche>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Out-of-range indices still throw.
        items[index]
        return null
    }
}
