package org.belvinex.ecran

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.belvinex.Reglages

/** Ajout d'un appareil par câble : reçoit la demande et répond avec
    l'identité de ce téléphone, ou « refus ». */
class RecepteurAppairage : BroadcastReceiver() {
    companion object { const val ACTION = "org.belvinex.AJOUTER_APPAREIL" }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        Reglages.init(context)
        val appairage = Appairage.de(context)
        val type = intent.getStringExtra("type") ?: "tele"
        val nom = (intent.getStringExtra("nom") ?: "").replace('_', ' ')
        val appareil = intent.getStringExtra("appareil") ?: ""
        val cle = intent.getStringExtra("cle") ?: ""
        val entry = appairage.ajouterParCable(type, nom, appareil, cle)
        if (entry == null) {
            setResultCode(0); setResultData("refus"); return
        }
        // appareil ajouté : renvoyer l'identité de ce téléphone
        setResultCode(-1)
        setResultData("${Reglages.idTelephone};${Reglages.nomTelephone.replace(';', ',').replace(' ', '_')}")
    }
}
