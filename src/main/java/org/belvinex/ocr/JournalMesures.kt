package org.belvinex.ocr

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Journal des relevés de mesures — TÉMOIN, PAS DÉCIDEUR.
 *
 * Chaque relevé est écrit sur disque au moment où il est pris, en plus
 * de logcat.
 *
 * Emplacement : le dossier « mesures » sous getExternalFilesDir(null).
 *
 * Ce journal ne contient QUE des observations : aucune image n'y naît.
 * Les aperçus de la séance vont dans le même dossier.
 */
object JournalMesures {

    private const val DOSSIER = "mesures"
    private const val TAG = "testOCRJournal"
    /** Garde le disque sage : quelques dizaines de séances, pas davantage. */
    private const val SEANCES_CONSERVEES = 30
    private const val APERCUS_CONSERVES = 120

    private var ecrivain: FileWriter? = null
    private var fichier: File? = null
    private var lignes = 0
    private var debutMs = 0L
    private var echecSignale = false
    private var lignesPerdues = 0

    /** Nombre de traitements actuellement ouverts. Les relevés de chacun
     *  s'écrivent dans CETTE MÊME séance, pas dans des fichiers à part. */
    private var seancesOuvertes = 0

    /** Dossier de la séance en cours, où s'enregistrent les aperçus. */
    private var dossierCourant: File? = null

    /** Étiquette de journal d'une classe : le préfixe commun « testOCR » suivi de son nom. */
    fun tag(classe: Class<*>): String = "testOCR" + classe.simpleName

    /** Dossier des relevés. */
    fun dossier(context: Context): File =
        File(context.getExternalFilesDir(null), DOSSIER)

    /** Chemin du relevé en cours, ou null hors séance. */
    fun cheminCourant(): String? = fichier?.absolutePath

    /**
     * Ouvre un nouveau relevé. Si un traitement a déjà une séance ouverte,
     * le nouveau s'inscrit à la suite dans ce même fichier.
     *
     * En-tête : les constantes qui produisent ce résultat, pour pouvoir
     * comparer des relevés pris à des moments différents.
     */
    @Synchronized
    fun ouvrirSeance(context: Context, entete: List<String>) {
        // Second traitement pendant le premier : on s'inscrit à la suite de la
        // séance ouverte au lieu d'ouvrir un fichier à part.
        if (seancesOuvertes > 0) {
            // A nested request only raises the count and writes a marked block. The file, the
            // start time and the line counter stay those of the first session.
            seancesOuvertes++
            brut("")
            brut("  ┌─ SÉANCE IMBRIQUÉE ($seancesOuvertes traitements simultanés) ─────────")
            brut("  │  Un second traitement a demandé un relevé pendant celui-ci.")
            brut("  │  Ses lignes suivent DANS CE FICHIER, mêlées aux autres.")
            for (l in entete) brut("  │    $l")
            brut("  └───────────────────────────────────────────────────────────────────")
            brut("")
            Log.w(TAG, "Séance imbriquée : $seancesOuvertes traitements écrivent dans ${fichier?.name}" +
                " — les relevés vont se mêler")
            return
        }
        // With the count at zero this closes any writer still held. When none is held,
        // fermerSeance returns at once.
        fermerSeance()
        echecSignale = false
        lignes = 0
        debutMs = System.currentTimeMillis()
        // The count is set before the try, so each failure path below must put it back to 0 or
        // later opens would be treated as nested.
        seancesOuvertes = 1
        try {
            val d = dossier(context)
            if (!d.exists() && !d.mkdirs()) {
                Log.w(TAG, "Dossier de relevés impossible à créer : $d")
                seancesOuvertes = 0
                return
            }
            // The purge runs before the new file exists, so up to SEANCES_CONSERVEES old reports
            // plus the new one remain.
            purger(d)
            // The pattern yyyyMMdd_HHmmss sorts by name in time order, which the purge relies on.
            // Two opens in the same second give the same name.
            val horodatage = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(Date())
            val f = File(d, "mesures_$horodatage.txt")
            // Append mode: a second session with the same name adds to the file instead of
            // truncating it.
            ecrivain = FileWriter(f, true)
            fichier = f
            dossierCourant = d
            val lisible = SimpleDateFormat("EEEE d MMMM yyyy 'à' HH:mm:ss", Locale.FRANCE).format(Date())
            brut("========================================================")
            brut("  RELEVÉ DE MESURES — $lisible")
            brut("========================================================")
            brut("  appareil : " + Build.MANUFACTURER + " " + Build.MODEL + " — Android " + Build.VERSION.RELEASE)
            brut("")
            brut("  Constantes ayant produit ce relevé. Elles sont consignées")
            brut("  ici pour que ce fichier reste lisible même après qu'on les")
            brut("  aura changées : sans elles, on comparerait des chiffres")
            brut("  produits par des règles différentes.")
            brut("")
            for (l in entete) brut("    $l")
            brut("")
            brut("  Aucune décision n'est prise à partir de ces mesures, et")
            brut("  aucune image n'est modifiée.")
            brut("--------------------------------------------------------")
            brut("")
            Log.i(TAG, "════ Relevé ouvert : ${f.absolutePath} ════")
        } catch (e: Exception) {
            Log.w(TAG, "Journal fichier indisponible — logcat seul", e)
            ecrivain = null
            fichier = null
            seancesOuvertes = 0
        }
    }

    /**
     * Écrit une ligne : logcat (sous le tag de l'appelant), fichier (si ouvert).
     */
    @Synchronized
    fun ligne(tagAppelant: String, texte: String) {
        Log.i(tagAppelant, texte)
        brut(texte)
        // Only ligne() calls are counted. Header and closing lines written through brut are not,
        // so the end summary counts measurement lines only.
        lignes++
    }

    private fun brut(texte: String) {
        val w = ecrivain
        if (w == null) {
            // Sans séance ouverte, la ligne n'a nulle part où aller. On le
            // compte plutôt que de l'avaler en silence.
            lignesPerdues++
            if (lignesPerdues == 1) {
                Log.w(TAG, "Ligne de relevé écrite hors séance — le fichier ne la contiendra pas (logcat seul)." +
                    " Comptage en cours.")
            }
            return
        }
        try {
            w.write(texte)
            w.write("\n")
            // Flushed on every line so that the file holds everything written up to a crash.
            w.flush()
        } catch (e: Exception) {
            // Only the first write failure of a session is logged. echecSignale is reset on each
            // new open.
            if (!echecSignale) {
                Log.w(TAG, "Écriture du relevé impossible — logcat seul pour la suite", e)
                echecSignale = true
            }
        }
    }

    /** Ferme le relevé courant. */
    @Synchronized
    fun fermerSeance() {
        // Without a writer there is nothing to close, and the counters and lost-line total are
        // left as they are.
        val w = ecrivain ?: return
        // Un traitement imbriqué se termine : le relevé continue pour les autres.
        if (seancesOuvertes > 1) {
            // The writer stays open until the last nested caller closes.
            seancesOuvertes--
            brut("")
            brut("  └─ fin d'un des traitements imbriqués ($seancesOuvertes encore en cours) ─────")
            brut("")
            Log.i(TAG, "Séance imbriquée terminée : $seancesOuvertes encore en cours")
            return
        }
        seancesOuvertes = 0
        try {
            // Whole seconds, truncated: 2999 ms gives 2 s.
            val duree = (System.currentTimeMillis() - debutMs) / 1000
            brut("")
            brut("--------------------------------------------------------")
            brut("  Fin de séance — $lignes ligne(s) de relevé, $duree s")
            if (lignesPerdues > 0) {
                brut("  ATTENTION : $lignesPerdues ligne(s) demandée(s) hors séance ne sont PAS dans " +
                    "ce fichier (voir logcat).")
            }
            brut("========================================================")
            try {
                w.flush()
            } finally {
                w.close()
            }
            Log.i(TAG, "════ Relevé fermé : ${fichier?.absolutePath} ════")
        } catch (e: Exception) {
            Log.w(TAG, "Fermeture du relevé", e)
        }
        if (lignesPerdues > 0) {
            Log.w(TAG, "$lignesPerdues ligne(s) de relevé perdue(s) hors séance pendant cette exécution")
            lignesPerdues = 0
        }
        ecrivain = null
        fichier = null
        dossierCourant = null
    }

    /** Fichier d'aperçu dans le dossier de la séance en cours, ou null hors séance. */
    @Synchronized
    fun fichierApercu(nom: String): File? {
        // Outside a session this returns null, so previews can only be placed while a report is
        // open.
        val d = dossierCourant ?: return null
        return File(d, nom)
    }

    /** Supprime les aperçus et relevés les plus anciens au-delà des quantités conservées. */
    private fun purger(d: File) {
        try {
            // Aperçus : garde les plus récents selon leur date de modification.
            d.listFiles { f -> f.isFile && f.name.startsWith("apercu_") }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(APERCUS_CONSERVES)
                ?.forEach { it.delete() }
            // Relevés : garde les dernières séances.
            d.listFiles { f -> f.isFile && f.name.startsWith("mesures_") }
                ?.sortedByDescending { it.name }
                ?.drop(SEANCES_CONSERVEES)
                ?.takeIf { it.isNotEmpty() }
                ?.let { surplus ->
                    val retires = surplus.count { it.delete() }
                    Log.i(TAG, "Purge : $retires relevé(s) ancien(s) supprimé(s), $SEANCES_CONSERVEES conservé(s)")
                }
        } catch (e: Exception) {
            Log.w(TAG, "Purge des anciens relevés", e)
        }
    }
}
