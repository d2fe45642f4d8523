/*
 * Pairs an int array with an array of int arrays, unvalidated.
 */
package org.belvinex.ui

/**
 * Stores the arrays by reference, so their contents can still change.
 */
class AlignementLecture(
    val debuts : IntArray,
    val mots   : Array<IntArray>)
