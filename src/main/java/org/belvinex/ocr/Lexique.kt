package org.belvinex.ocr

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.zip.GZIPInputStream

/**
 * Lexique français intégré à l'application (assets/lexique_fr.txt, ou à
 * défaut assets/lexique_fr.txt.gz).
 * Format : une forme par ligne, éventuellement suivie d'un chiffre de code
 * (0 si absent). Lignes triées en octets : recherche dichotomique directe
 * dans les données.
 */
object Lexique {
    /** Texte complet en octets UTF-8. null tant que non chargé. */
    @Volatile private var donnees: ByteArray? = null
    /** Index des débuts de lignes, pour la dichotomie. */
    private var debuts = IntArray(0)
    private var appli: Context? = null

    fun init(context: Context) {
        appli = context.applicationContext
    }

    private fun charger(): ByteArray? {
        // Double-checked: the volatile read avoids the lock once loaded.
        donnees?.let { return it }
        synchronized(this) {
            donnees?.let { return it }
            // Without init, null is returned and nothing is cached, so a later call tries again. A
            // failed load is likewise retried on every call.
            val c = appli ?: return null
            return try {
                val t0 = System.currentTimeMillis()
                // Texte brut d'abord ; s'il est absent ou illisible, la version gzip.
                val bytes = try {
                    c.assets.open("lexique_fr.txt").use { it.readBytes() }
                } catch (e: IOException) {
                    GZIPInputStream(c.assets.open("lexique_fr.txt.gz"), 65536).use { it.readBytes() }
                }
                // compte les lignes, construit la liste des débuts.
                var compteur = 1
                // Line count is the number of newlines + 1. A trailing newline yields a final
                // empty line starting at data.size.
                for (b in bytes) if (b == '\n'.code.toByte()) compteur++
                val prebuts = IntArray(compteur)
                var k = 1
                // prebuts[0] stays 0, the start of the first line.
                for (i in bytes.indices) if (bytes[i] == '\n'.code.toByte()) prebuts[k++] = i + 1
                debuts = prebuts
                // debuts is assigned before the volatile donnees, so a thread that sees donnees
                // also sees the matching debuts.
                donnees = bytes
                Log.i("Lexique", "lexique chargé : $compteur formes en ${System.currentTimeMillis() - t0} ms")
                bytes
            } catch (e: Exception) {
                Log.w("Lexique", "lexique illisible : ${e.message}"); null
            }
        }
    }

    val disponible: Boolean
        get() = charger() != null

    /** Code du mot (0..9, 0 si la ligne n'en porte pas), ou -1 s'il n'est pas dans le lexique. */
    fun classe(mot: String): Int {
        val data = charger() ?: return -1
        val cible = mot.toByteArray(Charsets.UTF_8)
        var a = 0
        var b = debuts.size - 1
        while (a <= b) {
            // Unsigned shift keeps the midpoint correct even if a + b overflows.
            val m = (a + b) ushr 1
            val debut = debuts[m]
            var fin = if (m + 1 < debuts.size) debuts[m + 1] - 1 else data.size   // sans le \n
            // Chiffre final éventuel : c'est le code, exclu de la comparaison.
            var code = 0
            if (fin > debut) {
                val dernier = data[fin - 1].toInt()
                // A form ending in a digit has that digit read as its code and left out of the
                // comparison.
                if (dernier in '0'.code..'9'.code) {
                    code = dernier - '0'.code
                    fin--
                }
            }
            // compare octet à octet, sans copier la ligne.
            var c = 0
            var k = 0
            while (true) {
                // Bytes are compared unsigned to match the byte order of the file. -1 marks the
                // end of a string, so a prefix sorts first: "chat" < "chats".
                val lu = if (debut + k < fin) data[debut + k].toInt() and 0xFF else -1
                val pro = if (k < cible.size) cible[k].toInt() and 0xFF else -1
                if (lu == -1 && pro == -1) { c = 0; break }
                if (lu != pro) { c = lu - pro; break }
                k++
            }
            if (c == 0) {
                return code
            } else if (c < 0) a = m + 1 else b = m - 1
        }
        return -1
    }
}
