package org.belvinex

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.camera.CaptureEngine
import org.belvinex.db.BookEntity
import org.belvinex.display.TtsManager

class MainActivity : ComponentActivity() {

    // ─────────────────────────────────────────────────────────────
    // MOTEUR DE CAPTURE
    // ─────────────────────────────────────────────────────────────

    private var captureEngine: CaptureEngine? = null
    private var ttsManager: TtsManager? = null

    // ─────────────────────────────────────────────────────────────
    // GUIDAGE (capture assistée)
    //
    // Le cerveau de l’app. On calcule la « vue » (1 ou 2 pages) en
    // regardant SEULEMENT après le dernier folio de la prise précédente,
    // pour ne pas revisiter des pages photographiées mais pas encore
    // reconnues. À chaque photo on mémorise ce qu’on a réellement tiré ;
    // un résultat confirme la photo du même rang. Les pages non saisies
    // sont redemandées en rattrapage à la fin.
    // ─────────────────────────────────────────────────────────────
    private val guidagePhotos = ArrayList<List<Int>>()      // Chaque prise
    private val guidageSignales = HashSet<Int>()            // Déjà annoncées non saisies
    private var guidageVue: List<Int>? = null               // Vue courante
    private var guidageResultats = 0                        // Prises dont la reconnaissance est revenue
    private var guidageRattrapage = false                   // Phase « pages manquantes » amorcée
    // Pages manquantes à rattraper en phase rattrapage. Null par défaut
    // pour un livre classique (le rattrapage se fait alors via manquantes())
    private var rattrapageListe: List<Int>? = null          // Null = chemin classique

    /**
     * Calcule et affiche la prochaine « vue » (1 ou 2 pages).
     * Les pages photographiées mais pas encore reconnues comptent
     * comme déjà atteintes, pour ne pas les re-cibler.
     */
    private fun viserPage(depart: Int?, dire: Boolean = false) {
        val entity = getActiveBook() ?: return
        // Without a first folio, only catch-up can proceed, and it starts from the smallest folio
        // already captured.
        val premier = entity.premierFolio ?: run {
            // Sans premier folio, seul le rattrapage peut partir du plus
            // petit folio déjà saisi
            if (rattrapageListe == null) return
            getPagesList().mapNotNull { folioDe(it) }.minOrNull() ?: return
        }
        // Fond « déjà atteint » = capturé ∪ photographié-non-confirmé.
        val photosSet = guidagePhotos.drop(guidageResultats).flatten().toSet()
        val saisis = getPagesList().mapNotNull { folioDe(it) }.toSet() + photosSet
        // TTS : la consigne n’est lue que si dire=true.
        var phraseErreur = ""
        var numero: Int? = null
        if (!guidageRattrapage && depart != null) {
            // Never targets a page before the first folio.
            var n = maxOf(depart, premier)
            // Skips pages already captured or still pending. For example, depart 10 with 10 and 11
            // reached gives 12.
            while (n in saisis) n++
            val finauto = entity.dernierFolio
            if (finauto == null || n <= finauto) {
                numero = n
            } else {
                // Dernière page atteinte.
                guidageRattrapage = true
                // Pending photos are left out so pages that may still be recognised are not
                // reported.
                val restants = manquantes(entity, getPagesList()).filter { it !in photosSet }
                if (restants.isNotEmpty()) {
                    // Page numbers are listed only for six or fewer. For example, [4, 9] gives "Il
                    // manque 2 pages : 4, 9."
                    phraseErreur = "Dernière page atteinte. Il manque ${restants.size} page${if (restants.size>1) "s" else ""}${if (restants.size<=6) " : " + restants.joinToString(", ") else ""}. "
                }
            }
        }
        if (guidageRattrapage) {
            // Si rattrapageListe est défini, utiliser cette liste (hors
            // pages déjà atteintes) ; sinon manquantes(). Les photos en
            // attente de résultat sont écartées.
            val liste = if (rattrapageListe != null) rattrapageListe!!.filter { it !in saisis }
                        else manquantes(entity, getPagesList())
            val rest = liste.filter { it !in photosSet }
            // Takes the first remaining page at or after depart, otherwise wraps to the first. For
            // example, with rest [3, 8, 12], depart 9 gives 12 and depart 13 gives 3.
            val courant = rest.firstOrNull { it >= (depart ?: Int.MIN_VALUE) } ?: rest.firstOrNull()
            numero = courant
            if (numero == null) {
                guidageVue = null
                if (photosSet.isNotEmpty() && rattrapageListe != null) {
                    // Reconnaissance par lots active : éteindre la caméra et
                    // demander le bouton rouge.
                    val ce0 = captureEngine
                    // Under batch recognition the camera is turned off and the red button is
                    // requested here, before the generic wait on pending photos below.
                    if (ce0 != null && ce0.isBatchProcessingEnabled()) {
                        if (ce0.isAutoCaptureEnabled()) ce0.setAutoCaptureMode(false)
                        setGuidageTexte("PAGES MANQUANTES PHOTOGRAPHIÉES")
                        setGuidageDetail("Fin de capture : bouton rouge")
                        ttsManager?.speak("Toutes les pages manquantes sont photographiées. Fin de capture : bouton rouge.")
                        return
                    }
                }
                if (photosSet.isNotEmpty()) {
                    // Reconnaissance encore en cours : attendre les résultats.
                    setGuidageTexte("VÉRIFICATION…")
                    setGuidageDetail("Traitement des dernières photos")
                    return
                }
                // Clearing rattrapageListe returns later calls to the classic path.
                if (rattrapageListe != null) {
                    // Toutes les pages de rattrapageListe sont saisies
                    rattrapageListe = null
                    desarmerDeclenchementManquantes()  // Plus rien à redemander
                    setGuidageTexte("PAGES MANQUANTES SAISIES")
                    setGuidageDetail("Fin de capture : bouton rouge")
                    ttsManager?.speak("Toutes les pages manquantes sont saisies. Fin de capture : bouton rouge.")
                    return
                }
                // Livre classique terminé : arrêt de la capture auto
                val ce = captureEngine
                if (ce != null && ce.isAutoCaptureEnabled()) ce.setAutoCaptureMode(false)
                setGuidageTexte("LIVRE COMPLET")
                setGuidageDetail("Pages $premier à ${entity.dernierFolio ?: "?"} saisies")
                ttsManager?.speak("Toutes les pages de $premier à ${entity.dernierFolio} sont saisies.")
                // Demande de clôture du livre
                demanderCloture(entity)
                return
            }
        }

        if (numero != null) {
            val vue = vueDe(numero, entity)
            guidageVue = vue
            setGuidageTexte(if (vue.size == 2) "PAGES ${vue[0]} ET ${vue[1]}" else "PAGE ${vue[0]}")
            // Progression : pages restantes à saisir (hors pages déjà
            // photographiées).
            val aSaisir = if (rattrapageListe != null)
                rattrapageListe!!.count { it !in saisis }
            else
                entity.dernierFolio?.let { (premier..it).count { p -> p !in saisis } }
            val phase = if (guidageRattrapage) "Pages manquantes" else "Capture guidée"
            setGuidageDetail(phase + (aSaisir?.let { " · $it à saisir" } ?: ""))
            if (dire) {
                ttsManager?.let {
                    val texte = if (vue.size == 2) "Pages ${vue[0]}, ${vue[1]}." else "Page ${vue[0]}."
                    it.speak(phraseErreur + texte)
                }
            }
        }
    }

    /**
     * Après chaque prise : mémorise ce qu’on a vraiment tiré et vise
     * la suivante.
     */
    private fun guidageApresPhoto() {
        // With no current view, the shot is not recorded, so shots and results stay paired.
        val vue = guidageVue ?: return
        guidagePhotos.add(vue)
        // The next target follows the last page of the view actually shot, not the pages
        // recognised.
        viserPage(vue.last() + 1)
    }

    /**
     * Après chaque résultat : la prise de même rang est confirmée.
     * Annonce au fur et à mesure les pages non saisies, sans redonner
     * la consigne.
     */
    fun guidageApresResultat() {
        val entity = getActiveBook() ?: return
        if (getGuidageTexte() == null) return
        if (entity.premierFolio == null && rattrapageListe == null) return
        // A result with no matching shot is ignored. This keeps guidageResultats at or below
        // guidagePhotos.size so take and drop stay aligned.
        if (guidageResultats >= guidagePhotos.size) return
        guidageResultats++

        val plusGrand = guidagePhotos.take(guidageResultats).flatten().maxOrNull() ?: return
        val photosSet = guidagePhotos.drop(guidageResultats).flatten().toSet()
        val captures  = getPagesList().mapNotNull { folioDe(it) }.toSet()

        // Pages à signaler :
        // CLASSIQUE (pas de rattrapageListe) : manquantes jusqu'à la
        //   dernière photo confirmée, sans être photographiées ni signalées.
        // RATTRAPAGE : uniquement les pages de rattrapageListe présentes
        //   dans les prises confirmées mais pas encore capturées.
        val aSignaler = if (rattrapageListe != null) {
            // On itère sur les photos confirmées pour l'ordre.
            val photosConf = guidagePhotos.take(guidageResultats).flatten()
            photosConf.filter { p ->
                p in rattrapageListe!! && p !in captures
            }
        } else {
            // Classique : manquantes jusqu'à la dernière photo confirmée.
            manquantes(entity, getPagesList(), plusGrand)
        }
            .filter { it !in guidageSignales && it !in photosSet }

        if (aSignaler.isNotEmpty()) {
            guidageSignales.addAll(aSignaler)
            // Ne redemande à la fin que si :
            //   - pas encore en rattrapage
            //   - ET dernier folio connu
            val demande = if (!guidageRattrapage && entity.dernierFolio != null)
                " : redemandée${if (aSignaler.size>1) "s" else ""} à la fin."
            else "."
            val annonce = if (aSignaler.size == 1) "Page ${aSignaler[0]} non saisie"
                          else "Pages ${aSignaler.joinToString(", ")} non saisies"
            ttsManager?.speak(annonce + demande)
        }
        // With no current view, the target is recomputed. With a null depart, only the catch-up
        // branch can pick a page.
        if (guidageVue == null) {
            viserPage(null)
        } else {
            // Progression : pages encore à saisir, hors photos en attente
            // de résultat.
            val aSaisir = if (rattrapageListe != null)
                rattrapageListe!!.count { it !in captures && it !in photosSet }
            else
                entity.dernierFolio?.let { manquantes(entity, getPagesList(), it).filter { p -> p !in photosSet }.size }
            val phase = if (guidageRattrapage) "Pages manquantes" else "Capture guidée"
            setGuidageDetail(phase + (aSaisir?.let { " · $it à saisir" } ?: ""))
        }
    }

    // ─────────────────────────────────────────────────────────────
    // ENREGISTREMENT DES BORNES + CAPTURE
    // ─────────────────────────────────────────────────────────────

    private fun enregistrerBornes(
        livreId: Int, premier: Int?, dernier: Int?, puisCapturer: Boolean
    ) {
        // The bar closes before the IO work so it cannot be used twice.
        setDemandeBornes(null)   // ferme la barre immédiatement
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                appliquerBornes(this@MainActivity, livreId, premier, dernier)
            }
            rafraichirLivres()
            // Reprendre la capture seulement si ce livre est toujours actif.
            if (puisCapturer) {
                // Another book may have become active during the IO work.
                val entity = getActiveBook()
                if (entity != null && entity.id == livreId) {
                    reprendreCapture()
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────
    // CLÔTURE
    // ─────────────────────────────────────────────────────────────

    private fun demanderCloture(entity: BookEntity) {
        lifecycleScope.launch {
            cloturerLivre(entity, this@MainActivity)
        }
    }

}
