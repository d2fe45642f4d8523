/*
 * Shows the active book's captures through ClichesDuLivreBody, optionally narrowed to doubtful
 * pages. The capture list is loaded off the main thread with produceState and reloaded whenever
 * the book, the page list or clichesVersion changes. Doubtful pages come from trouverDouteuses and
 * are turned into a set of page ids plus reason strings keyed by page id. Every action in the body
 * is routed back to a MainActivity method.
 */
package org.belvinex

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.belvinex.ui.Cliche
import org.belvinex.ui.ClichesDuLivreBody
import org.belvinex.ui.chargerClichesDuLivre

/** Clichés du livre (ou ses pages douteuses) : numéros, pages blanches, recapture et suppression. */
@Composable
fun MainActivity.EcranCliches() {
    val livreId = activeBook?.id ?: return
    val ctx = LocalContext.current
    val pages = pagesList
    // The state is null until the first load finishes; bumping clichesVersion forces a reload of
    // the same book.
    val cliches = produceState<List<Cliche>?>(null, livreId, pages, clichesVersion) {
        value = withContext(Dispatchers.IO) { chargerClichesDuLivre(ctx, livreId, pages) }
    }
    // Computed only in doubtful mode; otherwise the empty list leaves pageIds and pageErrors
    // empty.
    val douteuses = remember(pages, douteusesVersion, clichesDouteuses) {
        if (clichesDouteuses) trouverDouteuses() else emptyList()
    }
    // Recreated when the target id or the loaded list changes. It stays null until the list
    // arrives, or if no capture has that id.
    val choisi = remember(clicheARouvrir, cliches.value) {
        mutableStateOf(cliches.value?.firstOrNull { it.capture.id == clicheARouvrir })
    }
    ClichesDuLivreBody(
        doubtfulOnly = clichesDouteuses,
        dernierClicheId = clicheARouvrir,
        gridState = rememberLazyGridState(),
        pageIds = douteuses.mapNotNull { pages.getOrNull(it.index)?.id }.toSet(),
        onCliche = { clicheARouvrir = it.capture.id },
        scope = rememberCoroutineScope(),
        onBack = { fermerCliches() },
        clichesState = cliches,
        selectedState = choisi,
        sortedState = remember { mutableStateOf(false) },
        retourListeState = remember { mutableStateOf(false) },
        list = pages,
        onAddBlankPage = { p, n -> ajouterPageBlanche(p, n) },
        onPagesCorrectes = { validerPages(it) },
        onRecapture = { recapturerCliche(it) },
        onDeleteCliche = { supprimerCliche(it) },
        onSetPage = { p, n -> changerNumeroPage(p, n) },
        onBlankPage = { basculerPageBlanche(it) },
        onConfirmPage = { validerPages(listOf(it)) },
        pageErrors = douteuses.mapNotNull { d -> pages.getOrNull(d.index)?.let { it.id to d.raisons.joinToString(", ") } }.toMap(),
    )
}
