package org.belvinex

import org.belvinex.ocr.CorrecteurLexique

/**
 * Correcteur de texte français issu de l'OCR, hors-ligne.
 */
object FrenchFixer {

    private val ocrCorrections = mapOf(
        "OE" to "Œ", "0E" to "Œ",
        "n~" to "ñ",
        "1'" to "l'", "l3" to "le", "d0" to "de",
        "Ie" to "le",
        "S'iI" to "s'il", "s'ii" to "s'il"
    )

    /**
     * Corrige un texte français reconnu par OCR :
     * corrections ciblées, correction lexicale, espaces et ponctuation.
     */
    fun fix(text: String): String {
        // Blank input comes back as it is, without trimming.
        if (text.isBlank()) return text

        var t = text
        t = t.replace(Regex("[|¦_°]|(?<!n)~"), "")

        // Corrections OCR ciblées
        t = applyOcrCorrections(t)

        // Correction lexicale hors-ligne
        t = CorrecteurLexique.corriger(t)
        t = cleanup(t).replace("ů", "û").replace("Ů", "Û")

        // Suppression ponctuation parasite OCR isolée
        t = t.replace(Regex("[ \\t][^\\wàâçéèêëîïôûùÀÂÇÉÈÊËÎÏÔÛÙ',.!?;:-][ \\t]"), " ")
        return t
    }

    private fun applyOcrCorrections(text: String): String {
        var t = text
        // These are case-sensitive substring replacements, applied in the map's listed order,
        // inside words too.
        for ((error, correct) in ocrCorrections) t = t.replace(error, correct)
        // « 0e » entre deux lettres : ligature œ
        t = Regex("(?<=\\p{L})0e(?=\\p{L})").replace(t, "œ")
        t = Regex("(?<!\\p{L})clans(?!\\p{L})").replace(t, "dans")
        return t
    }

    private fun cleanup(text: String): String {
        var t = text
        t = t.replace(Regex(" +"), " ")
        // Drops the space before ?, !, :, ; and », e.g. "Quoi ?" becomes "Quoi?".
        t = t.replace(Regex(" ([?!:;»])"), "$1")
        t = t.replace(Regex("([«]) "), "$1 ")
        // Trims each line, then the whole text; blank lines inside the text stay.
        t = t.lines().joinToString("\n") { it.trim() }.trim()
        return t
    }
}
