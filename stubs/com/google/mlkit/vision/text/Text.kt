// Stand-in (stubs/, test and run class path only) for ML Kit's Text result: the real Text.Symbol
// has no public constructor, so the whole family is rebuilt here with the members the app reads.
// Filled by the tesseract stand-in of TextRecognition.
package com.google.mlkit.vision.text

import android.graphics.Point
import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {

    /** Texte, boîte et coins communs aux blocs, lignes, mots et caractères. */
    abstract class TextBase(val text: String, val boundingBox: Rect?) {
        val cornerPoints: Array<Point>? = boundingBox?.let {
            arrayOf(Point(it.left, it.top), Point(it.right, it.top), Point(it.right, it.bottom), Point(it.left, it.bottom))
        }
    }

    class TextBlock(text: String, boundingBox: Rect?, val lines: List<Line>) : TextBase(text, boundingBox)

    class Line(text: String, boundingBox: Rect?, val elements: List<Element>, val angle: Float, val confidence: Float) :
        TextBase(text, boundingBox)

    class Element(text: String, boundingBox: Rect?, val symbols: List<Symbol>, val angle: Float, val confidence: Float) :
        TextBase(text, boundingBox)

    class Symbol(text: String, boundingBox: Rect?, val angle: Float, val confidence: Float) : TextBase(text, boundingBox)
}
