package org.belvinex

import android.os.Build

/** Signale la fin du transfert à la source, avec le modèle de l'appareil. */
fun signalTransferEnd(source: Transfert.Source, code: String) {
    // A null device model is sent as an empty string.
    Transfert.signalerFin(source, code, Build.MODEL ?: "")
}
