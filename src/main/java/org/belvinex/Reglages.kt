package org.belvinex

import android.content.Context
import android.content.SharedPreferences

/** Réglages de l'application, propres à chaque téléphone.
 *  À initialiser (Reglages.init(context)) avant tout usage. */
object Reglages {

    /**
     * Lateinit, so reading or writing any setting before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var p: SharedPreferences

    fun init(context: Context) {
        // Only the first call takes effect, so later calls are harmless. The application context
        // is kept rather than the caller's, so no activity stays referenced by this object.
        if (!::p.isInitialized) p = context.applicationContext.getSharedPreferences("reglages", Context.MODE_PRIVATE)
    }

    /** Zoom mémorisé (1.0 par défaut). */
    var zoom: Float
        get() = p.getFloat("zoom", 1f)
        set(valeur) { p.edit().putFloat("zoom", valeur).apply() }

    /** Compensation d'exposition retenue (-5 par défaut). */
    var exposition: Int
        get() = p.getInt("exposition", -5)
        set(valeur) { p.edit().putInt("exposition", valeur).apply() }

    /** Zoom / exposition préférés QUAND ILS ONT ÉTÉ RÉGLÉS SUR CE TÉLÉPHONE (null sinon). */
    val zoomRegle: Float? get() = if (p.contains("zoom")) zoom else null
    /**
     * contains() separates a value the user actually set from the default. An exposition
     * explicitly stored as -5 gives -5 here, while an unset one gives null.
     */
    val expositionReglee: Int? get() = if (p.contains("exposition")) exposition else null

    /** Allumer la lampe torche au démarrage. */
    var lampeAuDemarrage: Boolean
        get() = p.getBoolean("lampe", true)
        set(valeur) { p.edit().putBoolean("lampe", valeur).apply() }

    /** Retournement de l'image photographiée, en degrés (ramené entre 0 et 359). */
    var retournementPhoto: Int
        get() = p.getInt("retournementPhoto", 0)
        set(valeur) { p.edit().putInt("retournementPhoto", ((valeur % 360) + 360) % 360).apply() }

    /** Nombre de confirmations du sens de la photo (0 = jamais). À partir de 2, le sens
     *  est considéré comme acquis. */
    var sensPhotoVerifs: Int
        get() = p.getInt("sensPhotoVerifs", 0)
        set(valeur) { p.edit().putInt("sensPhotoVerifs", valeur).apply() }
    /**
     * The sense counts as settled from the second confirmation onward. A stored 1 still means
     * unconfirmed.
     */
    val sensPhotoConfirme: Boolean get() = sensPhotoVerifs >= 2

    /** Format des photos ("" par défaut). */
    var formatPhoto: String
        get() = p.getString("formatPhoto", "").orEmpty()
        set(valeur) { p.edit().putString("formatPhoto", valeur).apply() }

    /** Indique si la vérification a déjà été proposée (faux par défaut). */
    var verificationProposee: Boolean
        get() = p.getBoolean("verificationProposee", false)
        set(valeur) { p.edit().putBoolean("verificationProposee", valeur).apply() }

    /** Son de traitement ; le central téléphonique à crossbars est le défaut. */
    var sonTraitement: SonTraitement
        get() = try { SonTraitement.valueOf(p.getString("sonTraitement", SonTraitement.CROSSBAR.name)!!) }
        catch (e: Exception) { SonTraitement.CROSSBAR }
        set(valeur) { p.edit().putString("sonTraitement", valeur.name).apply() }

    /** Notes de progression, activées par défaut. */
    var notesProgression: Boolean
        get() = p.getBoolean("notesProgression", true)
        set(valeur) { p.edit().putBoolean("notesProgression", valeur).apply() }

    /** Recherche des illustrations, désactivée par défaut. */
    var rechercheIllustrations: Boolean
        get() = p.getBoolean("rechercheIllustrations", false)
        set(valeur) { p.edit().putBoolean("rechercheIllustrations", valeur).apply() }

    /** État de la réparation des numéros (0 par défaut). */
    var reparationNumeros: Int
        get() = p.getInt("reparationNumeros", 0)
        set(valeur) { p.edit().putInt("reparationNumeros", valeur).apply() }

    /** Version de correction mémorisée (0 par défaut). */
    var versionCorrection: Int
        get() = p.getInt("versionCorrection", 0)
        set(valeur) { p.edit().putInt("versionCorrection", valeur).apply() }

    /** Voix choisie ("" par défaut). */
    var voix: String
        get() = p.getString("voix", "").orEmpty()
        set(valeur) { p.edit().putString("voix", valeur).apply() }

    /** Mode automatique par défaut (désactivé au départ). */
    var autoParDefaut: Boolean
        get() = p.getBoolean("auto", false)
        set(valeur) { p.edit().putBoolean("auto", valeur).apply() }

    /** Délai de stabilisation, en millisecondes (1500 par défaut). */
    var delaiStabilisationMs: Long
        get() = p.getLong("delaiStab", 1500L)
        set(valeur) { p.edit().putLong("delaiStab", valeur).apply() }

    /** Mode lot par défaut (désactivé au départ). */
    var lotParDefaut: Boolean
        get() = p.getBoolean("lot", false)
        set(valeur) { p.edit().putBoolean("lot", valeur).apply() }

    /** Écran préférentiel en lecture. Par défaut : image inversée. */
    var ecranLecture: Ecran
        get() = try { Ecran.valueOf(p.getString("ecran", Ecran.INVERSE.name)!!) } catch (e: Exception) { Ecran.INVERSE }
        set(valeur) { p.edit().putString("ecran", valeur.name).apply() }

    /** Lecture muette (désactivée par défaut). */
    var lectureMuette: Boolean
        get() = p.getBoolean("muette", false)
        set(valeur) { p.edit().putBoolean("muette", valeur).apply() }

    /** Transparence du papier (0,84 par défaut). */
    var papierTransparent: Float
        get() = p.getFloat("papierTransparent", 0.84f)
        set(valeur) { p.edit().putFloat("papierTransparent", valeur).apply() }

    /** Présentation améliorée, cochée par défaut. */
    var presentationAmelioree: Boolean
        get() = p.getBoolean("presAmelioree", true)
        set(valeur) { p.edit().putBoolean("presAmelioree", valeur).apply() }

    /** Affichage du réglage de contraste en lecture (actif par défaut). */
    var afficherReglageContraste: Boolean
        get() = p.getBoolean("contrasteLecture", true)
        set(valeur) { p.edit().putBoolean("contrasteLecture", valeur).apply() }

    /** Masquer les pages presque vides (désactivé par défaut) ; voir pageMasquee. */
    var masquerPagesVides: Boolean
        get() = p.getBoolean("masquerVides", false)
        set(valeur) { p.edit().putBoolean("masquerVides", valeur).apply() }

    /** Chiffres du menu télé, désactivés par défaut. */
    var chiffresTele: Boolean
        get() = p.getBoolean("chiffresTele", false)
        set(valeur) { p.edit().putBoolean("chiffresTele", valeur).apply() }

    /** Emplacement du menu télé (en haut par défaut). */
    var menuTele: MenuTele
        get() = try { MenuTele.valueOf(p.getString("menuTele", MenuTele.HAUT.name)!!) } catch (e: Exception) { MenuTele.HAUT }
        set(valeur) { p.edit().putString("menuTele", valeur.name).apply() }

    /** Bouton de mise au point, masqué par défaut. */
    var boutonMiseAuPoint: Boolean
        get() = p.getBoolean("boutonMap", false)
        set(valeur) { p.edit().putBoolean("boutonMap", valeur).apply() }

    /** Dernière action choisie ("lecture" par défaut). */
    var derniereAction: String
        get() = p.getString("derniereAction", "lecture").orEmpty()
        set(valeur) { p.edit().putString("derniereAction", valeur).apply() }

    /** Une page est masquée si son texte compte moins de 12 mots d'au moins deux lettres. */
    fun pageMasquee(texte: String): Boolean {
        // Splits on runs of whitespace. Leading whitespace produces an empty first token, which
        // has no letters and so is not counted. Letters are counted anywhere in a token, so
        // "l'eau" counts, while "a" or "12" do not.
        val motsComplets = texte.split(Regex("\\s+")).count { m -> m.count { it.isLetter() } >= 2 }
        // Example: "Le chat dort ici" gives 4 counted words, so the page is masked. An empty text
        // gives 0 and is masked too.
        return motsComplets < 12
    }

    /** Tri des clichés par page (désactivé par défaut). */
    var triClichesParPage: Boolean
        get() = p.getBoolean("triClichesPage", false)
        set(valeur) { p.edit().putBoolean("triClichesPage", valeur).apply() }

    /** Clichés : la photo à gauche des pages quand le détail est ouvert (sinon à droite). */
    var captGauchePagesOuvertes: Boolean
        get() = p.getBoolean("captGauchePagesOuvertes", true)
        set(valeur) { p.edit().putBoolean("captGauchePagesOuvertes", valeur).apply() }

    /** Pages validées, mémorisées par identifiant. */
    fun pageValidee(id: Int): Boolean =
        p.getStringSet("pagesValidees", emptySet())?.contains(id.toString()) == true

    fun validerPages(ids: Collection<Int>) {
        // The set returned by getStringSet must not be modified, so it is copied into a fresh
        // HashSet before adding. Ids already present, or repeated in the argument, collapse into
        // one entry. An empty collection rewrites the same set.
        val actuel = HashSet(p.getStringSet("pagesValidees", emptySet()) ?: emptySet())
        actuel.addAll(ids.map { it.toString() })
        p.edit().putStringSet("pagesValidees", actuel).apply()
    }

    /** Affichage de la bande (active par défaut). */
    var bandeAffichee: Boolean
        get() = p.getBoolean("bandeAffichee", true)
        set(valeur) { p.edit().putBoolean("bandeAffichee", valeur).apply() }

    /**
     * Emplacement de la bande, AUTO par défaut. Any failure to read it, including an unknown name,
     * gives AUTO.
     */
    var bandePosition: PositionBande
        get() = try { PositionBande.valueOf(p.getString("bandePosition", PositionBande.AUTO.name)!!) }
        catch (e: Exception) { PositionBande.AUTO }
        set(valeur) { p.edit().putString("bandePosition", valeur.name).apply() }

    /**
     * Loupe inversée, active by default.
     */
    var loupeInverse: Boolean
        get() = p.getBoolean("loupeInverse", true)
        set(valeur) { p.edit().putBoolean("loupeInverse", valeur).apply() }

    /** Point noir de la loupe, en 1/255 (64 par défaut, borné entre 0 et 200). */
    var loupePointNoir: Int
        get() = p.getInt("loupePointNoir", 64)
        set(valeur) { p.edit().putInt("loupePointNoir", valeur.coerceIn(0, 200)).apply() }

    /** Préférences de la loupe vocalisée (actives par défaut). */
    var loupeAudioPageUnique: Boolean
        get() = p.getBoolean("loupeAudioPageUnique", true)
        set(valeur) { p.edit().putBoolean("loupeAudioPageUnique", valeur).apply() }
    /**
     * Active by default, like loupeAudioPageUnique.
     */
    var loupeAudioInverse: Boolean
        get() = p.getBoolean("loupeAudioInverse", true)
        set(valeur) { p.edit().putBoolean("loupeAudioInverse", valeur).apply() }

    /** Nom de ce téléphone ; par défaut le modèle de l'appareil. Limité à 30 caractères. */
    var nomTelephone: String
        get() = p.getString("nomTelephone", null)?.takeIf { it.isNotBlank() } ?: android.os.Build.MODEL
        set(valeur) { p.edit().putString("nomTelephone", valeur.trim().take(30)).apply() }

    /** Identifiant court tiré au hasard, créé à la première utilisation puis conservé. */
    val idTelephone: String
        get() {
            // Once stored, the same id is returned on every call until cederIdentite removes it.
            val existant = p.getString("idTelephone", null)
            if (existant != null) return existant
            // The first 8 hex digits of a random UUID, with no dashes.
            val neuf = java.util.UUID.randomUUID().toString().replace("-", "").take(8)
            // apply writes asynchronously, but the in-memory value changes at once, so the next
            // read returns this same id.
            p.edit().putString("idTelephone", neuf).apply()
            return neuf
        }

    /** Oublie l'identifiant de ce téléphone et préfixe son nom par « Ancien ». */
    fun cederIdentite() {
        // The name is read before the id is removed. If no name was stored, this is the device
        // model.
        val ancien = nomTelephone
        p.edit().remove("idTelephone").apply()   // le prochain appel en forgera un autre
        // The setter trims and keeps 30 characters, so the 7-character prefix can cut the end of a
        // long name. A 28-character name becomes 30 characters and loses its last 5. The check
        // stops a second call from stacking "Ancien " twice.
        if (!ancien.startsWith("Ancien ")) nomTelephone = "Ancien $ancien"
    }

    /** Réception déjà proposée (faux par défaut). */
    var receptionProposee: Boolean
        get() = p.getBoolean("receptionProposee", false)
        set(valeur) { p.edit().putBoolean("receptionProposee", valeur).apply() }

    /** Dernière sauvegarde (0 tant qu'aucune). */
    var derniereSauvegarde: Long
        get() = p.getLong("derniereSauvegarde", 0L)
        set(valeur) { p.edit().putLong("derniereSauvegarde", valeur).apply() }

    /** Version de l'appli et date de sa dernière installation. */
    fun versionAppli(context: android.content.Context): String {
        // Any exception, for example the package not being found, yields "?" instead of
        // propagating.
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // The date is formatted in the device's default time zone, with French locale
            // conventions.
            val date = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.FRENCH)
                .format(java.util.Date(pi.lastUpdateTime))
            "${pi.versionName} (${pi.longVersionCode}) · installée le $date"
        } catch (e: Exception) { "?" }
    }

    /** Affichage des utilitaires (actif par défaut). */
    var afficherUtils: Boolean
        get() = p.getBoolean("utils", true)
        set(valeur) { p.edit().putBoolean("utils", valeur).apply() }

    /** Boutons d'essai de la loupe vocalisée (masqués par défaut). */
    var boutonsEssaiLoupeAudio: Boolean
        get() = p.getBoolean("boutonsEssaiLoupeAudio", false)
        set(valeur) { p.edit().putBoolean("boutonsEssaiLoupeAudio", valeur).apply() }

    /**
     * Constant names are stored as strings and read back with valueOf. Renaming or removing a
     * constant makes saved choices fall back to the default in the getter.
     */
    enum class Ecran(val libelle: String) {
        INVERSE("Image inversée (jaune sur noir)"),
        NB("Image noir sur blanc"),
        TEXTE("Texte OCR")
    }

    /** Emplacement du menu télé. */
    enum class MenuTele(val libelle: String) {
        /**
         * Stored by name; see Ecran.
         */
        HAUT("En haut"),
        BAS("En bas"),
        DROITE("En colonne à droite")
    }

    /** Emplacement de la bande. AUTO : à droite si l'écran est plus large que haut. */
    enum class PositionBande(val libelle: String) {
        /**
         * Stored by name; an unknown stored name reads back as AUTO.
         */
        AUTO("Automatique : à droite si l'écran est plus large que haut"),
        BAS("En bas"),
        DROITE("À droite")
    }

    /** Sons de traitement proposés ; le central téléphonique à crossbars est le défaut. */
    enum class SonTraitement(val libelle: String) {
        /**
         * Stored by name; an unknown stored name reads back as CROSSBAR.
         */
        PETITES_MAINS("Petites mains (mécanisme régulier)"),
        CROSSBAR("Central téléphonique à crossbars"),
        SCANNER("Scanner"),
        SILENCE("Silence")
    }
}
