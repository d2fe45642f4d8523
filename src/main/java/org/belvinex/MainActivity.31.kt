package org.belvinex

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {
    private enum class EtapeEnvoi { PREPARATION, OUVERT, ENVOI, ENVOYE, FINI, ECHEC }

    private enum class EtapeReception { RECHERCHE, CODE, RECEPTION, MISE_EN_PLACE, ECHEC }

    private data class EtatEnvoi(
        val etape: EtapeEnvoi,
        val code: String = "",
        val message: String = ""
    )

    /**
     * Defaults give no sources, no chosen source and zero pages, so a state can be built from the
     * stage alone.
     */
    private data class EtatReception(
        val etape: EtapeReception,
        val sources: List<Transfert.Source> = emptyList(),
        val source: Transfert.Source? = null,
        val code: String = "",
        val message: String = "",
        val pagesIci: Int = 0
    )

    /**
     * forcable stays false unless passed; folio may be null.
     */
    private class RepriseEcran(
        val folio: Int?,
        val message: String,
        val traitement: Boolean,
        val forcable: Boolean = false
    )

}
