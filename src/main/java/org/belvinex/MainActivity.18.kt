package org.belvinex

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.display.TtsManager
import org.belvinex.ecran.ServeurEcran

class MainActivity : ComponentActivity() {

    enum class EtapeReception {
        RECHERCHE, CODE, RECEPTION, MISE_EN_PLACE, ECHEC,
    }

    internal var ttsManager: TtsManager? = null
    private var rechercheTransfert: Transfert.Recherche? = null
    /**
     * Volatile because the download callback writes the received count from the IO thread.
     */
    @Volatile internal var totalTransfert = 0L
    @Volatile internal var recusTransfert = 0L
    private var serveurEcran: ServeurEcran? = null

    private fun telechargerBibliotheque() {
        val etat = reception ?: return
        val source = etat.source ?: return
        val refus = Lite.refusBibliotheque(source.livres, 0)
        if (refus != null) {
            reception = etat.copy(etape = EtapeReception.ECHEC, message = refus)
            ttsManager?.speak(refus); return
        }
        // The code is captured now because the state is replaced during the download.
        val code = etat.code
        reception = etat.copy(etape = EtapeReception.RECEPTION, message = "")
        recusTransfert = 0; totalTransfert = source.taille
        ttsManager?.speak("Réception de la bibliothèque.")
        lifecycleScope.launch {
            val zip = File(cacheDir, "reception/BelviNex_reception.zip")
            val issue = withContext(Dispatchers.IO) {
                Transfert.telecharger(source, code, zip, this@MainActivity) { recusTransfert = it }
            }
            // A null state means reception was cancelled during the download; the zip is deleted
            // and no step is shown.
            if (reception == null) { zip.delete(); return@launch }   // réception annulée
            when (issue) {
                is Transfert.Resultat.CodeFaux -> if (issue.fenetreFermee) {
                    reception = reception?.copy(etape = EtapeReception.ECHEC, message =
                        "Trois codes faux : l'envoi est arrêté sur l'ancien téléphone. Relancez ENVOYER À UN " +
                            "NOUVEAU TÉLÉPHONE sur l'ancien, puis RECEVOIR ici.")
                    ttsManager?.speak("Trois codes faux : l'envoi est arrêté sur l'ancien téléphone.")
                } else {
                    // The code is cleared so the user types it again; after a closed window the
                    // user must restart from the old phone instead.
                    reception = reception?.copy(etape = EtapeReception.CODE, code = "",
                        message = "Code faux : retapez le code affiché sur l'ancien téléphone.")
                    ttsManager?.speak("Code faux. Retapez le code affiché sur l'ancien téléphone.")
                }
                is Transfert.Resultat.Echec -> {
                    reception = reception?.copy(etape = EtapeReception.ECHEC, message = issue.message)
                    ttsManager?.speak(issue.message)
                }
                Transfert.Resultat.Recu -> {
                    val source2 = Uri.fromFile(zip)
                    val infos = withContext(Dispatchers.IO) { lireSauvegarde(this@MainActivity, source2) }
                    if (infos == null) {
                        zip.delete()
                        reception = reception?.copy(etape = EtapeReception.ECHEC,
                            message = "Bibliothèque reçue illisible : recommencez.")
                        ttsManager?.speak("Bibliothèque reçue illisible : recommencez.")
                    } else {
                        // Le fichier reçu est lisible : lecture coupée avant la mise en place
                        reception = reception?.copy(etape = EtapeReception.MISE_EN_PLACE)
                        // Speech and the screen server are stopped before the installation, and
                        // the server is restarted only if the installation fails.
                        ttsManager?.stop(); setTtsSpeaking(false)
                        serveurEcran?.arreter()
                        val erreur = withContext(Dispatchers.IO) {
                            erreurTransfert(this@MainActivity, source2)
                        }
                        zip.delete()
                        if (erreur != null) {
                            serveurEcran?.demarrer()   // échec : le serveur d'écran redémarre
                            reception = reception?.copy(
                                etape = EtapeReception.ECHEC, message = erreur)
                            ttsManager?.speak(erreur)
                        } else {
                            // The old phone is acknowledged only after a successful installation,
                            // using the same code as the download.
                            withContext(Dispatchers.IO) {
                                Transfert.accuserReception(source, code)
                            }
                            ttsManager?.speak(
                                "Bibliothèque reçue : ${infos.livres.size} livre${if (infos.livres.size > 1) "s" else ""}. " +
                                    "BelviNex redémarre.")
                            // Leaves three seconds for the announcement before the restart.
                            delay(3000)
                            redemarrer()
                        }
                    }
                }
            }
        }
    }

    private fun fermerReception() {
        val etat = reception ?: return
        // Once the file handoff has started, closing is ignored, so the search is not stopped and
        // the state is not cleared mid-installation.
        if (etat.etape == EtapeReception.MISE_EN_PLACE) return   // la remise du fichier est engagée
        rechercheTransfert?.arreter(); rechercheTransfert = null
        reception = null
    }
}
