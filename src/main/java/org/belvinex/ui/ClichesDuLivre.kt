package org.belvinex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.belvinex.Reglages
import org.belvinex.db.PageEntity

/**
 * Page number after "##" in nbrGroupe wins; if the marker is missing or not an integer, it falls
 * back to (pageHorsImage - 1) * 2 + 1, e.g. pageHorsImage 3 gives 5.
 */
internal val Cliche.versPage: Int
    get() = capture.nbrGroupe.substringAfter("##", "").toIntOrNull()
        ?: ((capture.pageHorsImage - 1) * 2 + 1)

@Composable
fun ClichesDuLivre(
    bookId: Int,
    pages: List<PageEntity>,
    douteuses: Set<Int>,
    pageIndex: Int,
    onFermer: () -> Unit,
    titres: Map<Int, String> = emptyMap(),
    onPagesChange: (List<PageEntity>) -> Unit = {},
    onSupprimer: (Cliche) -> Unit,
    onChoisir: (Cliche) -> Unit = {},
    onVoir: (PageEntity) -> Unit,
    initial: Int? = null,
    afficherPageId: Int? = null,
    onAfficherPage: (Int) -> Unit = {},
    estOuvert: Boolean = false,
    onAjouterGauche: (PageEntity, Int) -> Unit = { _, _ -> },
    onAjouterDroite: (PageEntity, Int) -> Unit = { _, _ -> },
    onRattraperPage: (PageEntity) -> Unit = {}
) {
    val context = LocalContext.current
    // Null until the first load finishes. Changing bookId, pages or pageIndex reloads the list on
    // the IO dispatcher.
    val cliches by produceState<List<Cliche>?>(initialValue = null, bookId, pages, pageIndex) {
        value = withContext(Dispatchers.IO) {
            chargerCliches(context, bookId, pages)
        }
    }
    var choisi by remember { mutableStateOf<Cliche?>(null) }
    val gridState = rememberLazyGridState()
    var detailOuvert by remember { mutableStateOf(false) }
    val tri = remember { mutableStateOf(Reglages.triClichesParPage) }
    val scope = rememberCoroutineScope()
    // Le cliche initial n'est selectionne qu'une seule fois.
    var initialApplique by remember { mutableStateOf(false) }

    // After each reload, the selection is found again by capture id so it points at the fresh
    // object. If that id is gone, the old object is kept.
    LaunchedEffect(cliches) {
        val liste = cliches ?: return@LaunchedEffect
        // Only the first loaded list applies initial. An initial id that is not found leaves
        // nothing selected.
        if (!initialApplique && initial != null) {
            initialApplique = true
            choisi = liste.find { it.capture.id == initial }
        } else {
            choisi = choisi?.let { actuel -> liste.find { it.capture.id == actuel.capture.id } ?: actuel }
        }
    }

    Dialog(
        onDismissRequest = onFermer,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                val cliche = choisi
                // Galerie puis detail du cliche choisi.
                val capDroite = if (detailOuvert) 1f else 0.1f
                val capGauche = 1f - capDroite
                clichesColonneEtendue(
                    estOuvert = estOuvert,
                    gridState = gridState,
                    douteuses = douteuses,
                    triParPage = tri.value,
                    cliches = cliches,
                    choisi = choisi,
                    titres = titres,
                    onChoixPlus = { c -> choisi = if (choisi == c) null else c },
                    choisiPresent = choisi != null,
                    onVoir = onVoir,
                    onAfficherPage = onAfficherPage,
                    scope = scope,
                    capDroite = capDroite,
                    capGauche = capGauche,
                )
                clichesSeparateurEtendu(
                    captGauchePagesOuvertes = Reglages.captGauchePagesOuvertes,
                    onDetailOuvertSet = { detailOuvert = true },
                    choisiIsNotNull = choisi != null,
                    onDetailOuvertSet1 = { detailOuvert = false },
                    detailOuvert = detailOuvert,
                )
                clichesSeparateur2Etendu(
                    estOuvert = estOuvert,
                    cliche = choisi,
                    onVoir = onVoir,
                    onAfficherPage = onAfficherPage,
                    triParPage = tri.value,
                    unMetAGauche = Reglages.captGauchePagesOuvertes,
                    scope = scope,
                    clichesApres = remember(cliche, cliches) {
                        // With nothing chosen, there is nothing after it.
                        if (cliche == null) return@remember emptyList()
                        val liste = cliches.orEmpty()
                        // Matching is by chemin, not id. If the chosen cliche is not in the list,
                        // every cliche is returned.
                        val i = liste.indexOfFirst { it.capture.chemin == cliche.capture.chemin }
                        liste.drop(if (i >= 0) i + 1 else 0)
                    },
                    capGauche = capGauche,
                    capDroite = capDroite,
                )
            }
        }
    }
}
