package org.belvinex

import java.io.File

/** Reçoit un fichier transféré ; la progression est reportée sur l'activité. */
fun receiveTransfer(
    source: Transfert.Source,
    code: String,
    destination: File,
    activity: MainActivity
): Transfert.Resultat =
    Transfert.recevoir(source, code, destination) { recu, total ->
        activity.recusTransfert = recu
        // A total of zero or less keeps the previous total; the received count always updates.
        if (total > 0) activity.totalTransfert = total
    }
