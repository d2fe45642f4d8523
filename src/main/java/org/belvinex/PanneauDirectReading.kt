/*
 * Three constant values naming panels, with no fields or behaviour.
 */
package org.belvinex

enum class PanneauDirectReading { TEXTE, IMAGE, VERIFY }
