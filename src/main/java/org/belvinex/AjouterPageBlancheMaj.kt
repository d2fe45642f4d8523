package org.belvinex

import org.belvinex.db.PageEntity

// Sans folio connu, la page blanche prend le côté opposé à la page écrite.
internal suspend fun ajouterPageBlancheMaj(activity: MainActivity, ecrite: PageEntity, numero: Int) {
    val folio = activity.folioDe(ecrite)
    // With a folio, pages numbered below it go left, e.g. folio 12: page 11 left, 13 right.
    val gauche = if (folio != null) numero < folio else ecrite.side != "GAUCHE"
    activity.db.pageDao().insertPage(
        PageEntity(captureId = ecrite.captureId, bookId = ecrite.bookId, detectedPageNum = numero,
            confirmedPageNum = numero, side = if (gauche) "GAUCHE" else "DROITE", headerText = "",
            bodyText = "", footerText = "", confidence = 0f)
    )
    // Sides are re-sorted only when a folio decided them.
    if (folio != null) activity.rangerCotes(ecrite.captureId)
}
