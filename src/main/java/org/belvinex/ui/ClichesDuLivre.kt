/*
 * Shows the shots (clichés) taken of a book so they can be reviewed and corrected, using Jetpack
 * Compose. ClichesDuLivre loads the shots off the main thread and shows them in a full-screen
 * dialog. The dialog splits into a thumbnail grid and a detail pane, and their weights swap when
 * the detail opens. ClichesDuLivreBody is a single-pane variant: a chosen shot replaces the list
 * and offers page-number editing, blank-page handling, confirmation of doubtful pages, recapture
 * and deletion, each reported through a callback. The two modes are linked by retourListe, which
 * clears the selection and raises a flag that the list consumes to scroll back to the last opened
 * shot. ClicheZoomable, MiniatureCliche and PhotoDePage decode bitmaps on Dispatchers.IO through
 * produceState and draw a placeholder until one arrives.
 */
package org.belvinex.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.Reglages
import org.belvinex.Telecommande
import org.belvinex.db.PageEntity
import org.belvinex.ocr.PagesDouteuses

/**
 * Target page of a shot. It is the integer after the first "##" in capture.nbrGroupe. With no
 * "##", substringAfter returns the empty default, toIntOrNull gives null, and the odd number
 * (pageHorsImage - 1) * 2 + 1 is used instead. For example, "A##12" yields 12, while no marker and
 * pageHorsImage 3 yield 5.
 */
internal val Cliche.versPage: Int
    get() = capture.nbrGroupe.substringAfter("##", "").toIntOrNull()
        ?: ((capture.pageHorsImage - 1) * 2 + 1)

/**
 * Full-screen dialog holding a gallery column and a detail column. The selected shot lives in
 * local state; the layout weights come from whether the detail is open. Only onFermer, onVoir and
 * onAfficherPage are passed on to the children here.
 */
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
    // Starts as null, so the gallery shows "Chargement…" until the first load. The load reruns
    // whenever bookId, pages or pageIndex change, and each reload replaces the whole list.
    val cliches by produceState<List<Cliche>?>(initialValue = null, bookId, pages, pageIndex) {
        value = withContext(Dispatchers.IO) {
            chargerClichesDuLivre(context, bookId, pages)
        }
    }
    // choisi is the shot highlighted in the grid and shown in the detail pane; null means nothing
    // is chosen.
    var choisi by remember { mutableStateOf<Cliche?>(null) }
    val gridState = rememberLazyGridState()
    var detailOuvert by remember { mutableStateOf(false) }
    // The sort preference is read once from Reglages when the dialog first composes. Later changes
    // to the setting are not picked up while it stays open.
    val tri = remember { mutableStateOf(Reglages.triClichesParPage) }
    val scope = rememberCoroutineScope()
    // Le cliche initial n'est selectionne qu'une seule fois.
    var initialApplique by remember { mutableStateOf(false) }

    // Runs after every (re)load. It either applies the requested initial shot or re-binds the
    // current choice to the freshly loaded object with the same capture id.
    LaunchedEffect(cliches) {
        val liste = cliches ?: return@LaunchedEffect
        // The initialApplique guard keeps a reload from overriding a choice the user made after
        // the initial one was applied. If initial matches no id, choisi becomes null.
        if (!initialApplique && initial != null) {
            initialApplique = true
            choisi = liste.find { it.capture.id == initial }
        } else {
            // Re-binding gives the detail pane the reloaded pages. If the shot vanished from the
            // new list, the stale object is kept rather than clearing the selection.
            choisi = choisi?.let { actuel -> liste.find { it.capture.id == actuel.capture.id } ?: actuel }
        }
    }

    // usePlatformDefaultWidth = false lets the Surface fill the whole screen instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onFermer,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                // A local val is taken so the remember block below can be keyed on a stable
                // snapshot of the choice.
                val cliche = choisi
                // Galerie puis detail du cliche choisi.
                val capDroite = if (detailOuvert) 1f else 0.1f
                val capGauche = 1f - capDroite
                // Tapping the shot that is already chosen clears the choice; tapping any other
                // shot replaces it.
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
                // Holds only the button that opens or closes the detail. Its alignment follows the
                // left/right setting for opened pages.
                clichesSeparateurEtendu(
                    captGauchePagesOuvertes = Reglages.captGauchePagesOuvertes,
                    onDetailOuvertSet = { detailOuvert = true },
                    choisiIsNotNull = choisi != null,
                    onDetailOuvertSet1 = { detailOuvert = false },
                    detailOuvert = detailOuvert,
                )
                // The detail pane draws nothing when no shot is chosen, so with the detail open
                // and no choice only the separator stays visible.
                clichesSeparateur2Etendu(
                    estOuvert = estOuvert,
                    cliche = choisi,
                    onVoir = onVoir,
                    onAfficherPage = onAfficherPage,
                    triParPage = tri.value,
                    unMetAGauche = Reglages.captGauchePagesOuvertes,
                    scope = scope,
                    clichesApres = remember(cliche, cliches) {
                        if (cliche == null) return@remember emptyList()
                        val liste = cliches.orEmpty()
                        // Shots are matched by image path here, not by capture id.
                        val i = liste.indexOfFirst { it.capture.chemin == cliche.capture.chemin }
                        // If the path is not found, drop(0) returns the whole list. For example,
                        // with 5 shots and the chosen one at index 2, drop(3) leaves 2.
                        liste.drop(if (i >= 0) i + 1 else 0)
                    },
                    capGauche = capGauche,
                    capDroite = capDroite,
                )
            }
        }
    }
}

/** Ferme le cliché ouvert ([selected] à null) et demande à la grille de revenir sur lui. */
fun retourListe(selected: MutableState<Cliche?>, retour: MutableState<Boolean>) {
    // Clearing the selection puts ClichesDuLivreBody back in list mode.
    selected.value = null
    // ClichesDuLivreBody's list consumes this flag by scrolling to the last opened shot and then
    // resetting it to false. Setting it before the list is shown is what triggers that scroll.
    retour.value = true
}

// Galerie de ClichesDuLivre : la grille des miniatures (ClichesDuLivreItem), triée par numéro
// comme ClichesDuLivreBody quand triParPage. Elle cède toute la place quand le détail est ouvert.
@Composable
private fun ColumnScope.clichesColonneEtendue(
    estOuvert: Boolean,
    gridState: LazyGridState,
    douteuses: Set<Int>,
    triParPage: Boolean,
    cliches: List<Cliche>?,
    choisi: Cliche?,
    titres: Map<Int, String>,
    onChoixPlus: (Cliche) -> Unit,
    choisiPresent: Boolean,
    onVoir: (PageEntity) -> Unit,
    onAfficherPage: (Int) -> Unit,
    scope: CoroutineScope,
    capDroite: Float,
    capGauche: Float,
) {
    // At weight zero the gallery is skipped entirely. A zero weight cannot be given to
    // Modifier.weight, which requires a positive value.
    if (capGauche <= 0f) return
    val liste = cliches?.let {
        // Shots with at least one page number come first (false sorts before true), then by lowest
        // page number, then by capture timestamp.
        if (triParPage) it.sortedWith(compareBy(::hasNoPageNums, ::firstPageNum, ::captureTime)) else it
    }
    if (liste == null) {
        Text("Chargement…", color = Color.White, fontSize = 18.sp)
        return
    }
    // ClichesDuLivreItem écrit l'id du cliché touché ; il devient le choix du dialogue.
    val touche = remember { mutableStateOf<Int?>(null) }
    // The tapped id is cleared before it is used. Because the effect is keyed on the value,
    // clearing it lets a second tap on the same shot fire again.
    LaunchedEffect(touche.value) {
        val id = touche.value ?: return@LaunchedEffect
        // The id is looked up in the sorted list. An id that is no longer present is ignored.
        touche.value = null
        liste.find { it.capture.id == id }?.let(onChoixPlus)
    }
    // Columns adapt to a 170 dp minimum width, so the column count depends on the screen width.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 170.dp),
        modifier = Modifier.weight(capGauche),
        state = gridState,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Items are keyed by capture id, so item state follows each shot when the sort order
        // changes.
        clichesGrid(liste) { index, _ ->
            ClichesDuLivreItem(index, liste, choisi?.capture?.id, {}, liste, douteuses, touche)
        }
    }
}

// Entre la galerie et le détail : ouvre le détail du cliché choisi, ou revient à la liste.
@Composable
private fun clichesSeparateurEtendu(
    captGauchePagesOuvertes: Boolean,
    onDetailOuvertSet: () -> Unit,
    choisiIsNotNull: Boolean,
    onDetailOuvertSet1: () -> Unit,
    detailOuvert: Boolean,
) {
    // The button sits on the left when captGauchePagesOuvertes is set, otherwise on the right.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = if (captGauchePagesOuvertes) Arrangement.Start else Arrangement.End
    ) {
        // Three states: detail open shows the back-to-list button, a choice without detail shows
        // the eye button that opens it, and no choice shows an empty row.
        if (detailOuvert) {
            Button(onClick = onDetailOuvertSet1) { Text("\u25c0 LISTE DES CLICH\u00c9S", fontWeight = FontWeight.Bold) }
        } else if (choisiIsNotNull) {
            Button(onClick = onDetailOuvertSet) { Text("\ud83d\udc41", fontSize = 24.sp) }
        }
    }
}

// Détail du cliché choisi : la photo zoomable, ses pages (lire, afficher) et le nombre de
// clichés qui le suivent.
@Composable
private fun ColumnScope.clichesSeparateur2Etendu(
    estOuvert: Boolean,
    cliche: Cliche?,
    onVoir: (PageEntity) -> Unit,
    onAfficherPage: (Int) -> Unit,
    triParPage: Boolean,
    unMetAGauche: Boolean,
    scope: CoroutineScope,
    clichesApres: List<Cliche>,
    capGauche: Float,
    capDroite: Float,
) {
    // Without a choice nothing is emitted, so no weight is claimed in the parent column.
    if (cliche == null) return
    Row(Modifier.weight(capDroite).fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
        // The photo is wrapped in a lambda so the same content can be placed before or after the
        // page column without duplicating it.
        val photo = @Composable { ClicheZoomable(cliche.image, Modifier.weight(1f).fillMaxHeight()) }
        // With unMetAGauche the photo is on the left; otherwise it is drawn after the column, on
        // the right.
        if (unMetAGauche) photo()
        Column(
            Modifier.width(240.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(cliche.libelle, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Each page gets one row: open the page with onVoir, or show it by id with
            // onAfficherPage.
            cliche.pages.forEach { page ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button(onClick = { onVoir(page) }, modifier = Modifier.weight(1f)) {
                        // The confirmed number wins over the detected one; "?" is shown when
                        // neither is known.
                        Text("Page ${page.confirmedPageNum ?: page.detectedPageNum ?: "?"}")
                    }
                    Button(onClick = { onAfficherPage(page.id) }) { Text("\ud83d\udc41", fontSize = 24.sp) }
                }
            }
            // The counter line is hidden when the chosen shot is the last one in load order.
            if (clichesApres.isNotEmpty()) {
                Text("${clichesApres.size} cliché(s) après celui-ci", color = Color(0xFFD6D6D6), fontSize = 14.sp)
            }
        }
        if (!unMetAGauche) photo()
    }
}

// Aide du zoom affichée au-dessus du cliché agrandi.
@Composable
private fun clicheAideContent() {
    // Shown on top of the zoomed photo and faded out by ClicheZoomable three seconds after a new
    // path appears.
    Text(
        "Pincer pour agrandir \u00b7 glisser pour se d\u00e9placer \u00b7 toucher deux fois pour zoomer ou revenir",
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 15.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Single-pane review screen. When selectedState is null it shows the grid of shots, optionally
 * only those with doubtful pages. Otherwise it shows the chosen shot with its editing and deletion
 * controls. All changes leave through callbacks; the only state written here is selection, sort
 * order, the return flag and local UI flags.
 */
@Composable
internal fun ClichesDuLivreBody(
    doubtfulOnly: Boolean,
    dernierClicheId: Int?,
    gridState: LazyGridState,
    pageIds: Set<Int>,
    onCliche: (Cliche) -> Unit,
    scope: CoroutineScope,
    onBack: () -> Unit,
    clichesState: State<List<Cliche>?>,
    selectedState: MutableState<Cliche?>,
    sortedState: MutableState<Boolean>,
    retourListeState: MutableState<Boolean>,
    list: List<PageEntity>,
    onAddBlankPage: (PageEntity, Int) -> Unit,
    onPagesCorrectes: (List<PageEntity>) -> Unit,
    onRecapture: (Cliche) -> Unit,
    onDeleteCliche: (Cliche) -> Unit,
    onSetPage: (PageEntity, Int) -> Unit,
    onBlankPage: (PageEntity) -> Unit,
    onConfirmPage: (PageEntity) -> Unit,
    pageErrors: Map<Int, String>
) {
    // Ferme le cliché ouvert et signale le retour à la liste.
    fun retourListe() {
        // Delegates to the top-level retourListe, which clears the selection and raises the flag
        // that scrolls the list.
        retourListe(selectedState, retourListeState)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .border(2.dp, Color.White)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // In doubtful mode the count is the number of doubtful page ids, not shots. Otherwise
            // it is the number of loaded shots, and nothing is appended while loading.
            Text(
                text = if (doubtfulOnly) "PAGES DOUTEUSES (${pageIds.size})"
                else "CLICHÉS DU LIVRE${clichesState.value?.let { " (${it.size})" } ?: ""}",
                color = if (doubtfulOnly) Color(0xFFFF9800) else Color(0xFFEBFF28),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // The sort toggle exists only in list mode. Its label names the order it switches to,
            // not the current one.
            if (selectedState.value == null) {
                // After the order flips, the grid scrolls back to the first item, since the old
                // scroll position no longer points at the same shots.
                Button(
                    onClick = {
                        sortedState.value = !sortedState.value
                        scope.launch { gridState.scrollToItem(0) }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Telecommande.BLEU,
                        contentColor = Color.White
                    )
                ) { Text(if (sortedState.value) "ORDRE DES PRISES" else "PAR NUMÉRO") }
                Spacer(Modifier.width(10.dp))
            }
            Button(
                onClick = onBack,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFD32F2F),
                    contentColor = Color.White
                )
            ) { Text("RETOUR") }
            // LISTE appears only while a shot is open and returns to the grid through retourListe.
            if (selectedState.value != null) {
                Spacer(Modifier.width(10.dp))
                Button(
                    onClick = { retourListe() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF177A42),
                        contentColor = Color.White
                    )
                ) { Text("LISTE") }
            }
        }
        // A chosen shot replaces the grid. The run block after the elvis operator renders the grid
        // only when selectedState is null.
        selectedState.value?.let { c ->
            Row(
                Modifier.fillMaxSize(),
                Arrangement.spacedBy(10.dp),
                Alignment.Top
            ) {
                // Photo du cliché, en grand.
                ClicheZoomable(
                    c.image,
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
                // Colonne de droite : pages du cliché et actions.
                Column(
                    Modifier
                        .width(240.dp)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = c.libelle,
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Une seule page du cliché est en édition à la fois.
                    val pageEnEditionId = remember(c.capture.id) { mutableStateOf<Int?>(null) }
                    // Each page shows either a summary row or, for the one page whose id matches
                    // pageEnEditionId, the number editor. Opening another page's editor closes the
                    // previous one.
                    c.pages.forEach { page ->
                        val initial = page.confirmedPageNum ?: page.detectedPageNum
                        val cote = when (page.side) {
                            "GAUCHE" -> "Gauche"
                            "DROITE" -> "Droite"
                            else -> "Page"
                        }
                        // Blank pages show "blanche" instead of a number and get no OK button.
                        val estBlanche = PagesDouteuses.blancheDeclaree(page)
                        // Summary row: tapping the label opens the editor for this page.
                        if (pageEnEditionId.value != page.id) {
                            Row(
                                Modifier.fillMaxWidth(),
                                Arrangement.spacedBy(6.dp),
                                Alignment.CenterVertically
                            ) {
                                // The label shows the effective number: the confirmed one, else
                                // the detected one, else "?".
                                Button(
                                    onClick = { pageEnEditionId.value = page.id },
                                    modifier = Modifier.weight(1f),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF2A2A2A),
                                        contentColor = Color.White
                                    )
                                ) { Text(if (estBlanche) "$cote : blanche" else "$cote : ${initial ?: "?"}") }
                                // OK sends the page to onConfirmPage as it stands, with no edit.
                                if (!estBlanche) {
                                    Button(
                                        onClick = { onConfirmPage(page) },
                                        modifier = Modifier
                                            .width(64.dp)
                                            .semantics {
                                                contentDescription =
                                                    if (initial != null) "Page $initial correcte" else "Page correcte"
                                            },
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = Color.White,
                                            contentColor = Color.Black
                                        ),
                                        contentPadding = PaddingValues(0.dp)
                                    ) { Text("OK") }
                                }
                            }
                        } else {
                            // Numéro en édition : préchargé de l'existant, sinon proposé.
                            val input = remember(page.id) {
                                // The field starts with the page's number. Failing that, it uses
                                // the number guessed by numeroPropose from neighbouring pages, and
                                // failing that it is empty. It is remembered per page id.
                                mutableStateOf(
                                    (initial ?: numeroPropose(list, page))?.toString().orEmpty()
                                )
                            }
                            // Only a positive integer is accepted, so "0", "-3" or letters leave
                            // numero null, disable VALIDER and make Done do nothing. A number
                            // already held by another page only triggers the warning below; it
                            // does not block validation.
                            val numero = input.value.toIntOrNull()?.takeIf { it > 0 }
                            // Une autre page du livre porte-t-elle déjà ce numéro ?
                            val doublon = numero != null &&
                                list.any { it.id != page.id && (it.confirmedPageNum ?: it.detectedPageNum) == numero }
                            // Quand l'éditeur s'ouvre, on place le curseur dans le champ.
                            val focusEdition = remember { FocusRequester() }
                            // Done on the keyboard and VALIDER behave the same: with a valid
                            // number they call onSetPage and close the editor.
                            OutlinedTextField(
                                value = input.value,
                                onValueChange = { input.value = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(focusEdition),
                                textStyle = TextStyle(color = Color.White, fontSize = 24.sp),
                                label = { Text(cote) },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done
                                ),
                                keyboardActions = KeyboardActions(onDone = {
                                    if (numero != null) {
                                        onSetPage(page, numero)
                                        pageEnEditionId.value = null
                                    }
                                }),
                                singleLine = true
                            )
                            // Keyed on the page id, so focus is requested each time an editor
                            // opens for a page.
                            LaunchedEffect(page.id) {
                                focusEdition.requestFocus()
                            }
                            // Warning only; a duplicate number can still be saved.
                            if (doublon) {
                                Text(
                                    text = "La page ${numero} existe déjà dans ce livre.",
                                    color = Color(0xFFFF9800),
                                    fontSize = 14.sp
                                )
                            }
                            // ANNULER closes the editor without calling anything. The typed text
                            // survives in input because that state is remembered by page id.
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Button(
                                    onClick = {
                                        if (numero != null) {
                                            onSetPage(page, numero)
                                            pageEnEditionId.value = null
                                        }
                                    },
                                    modifier = Modifier.weight(1f),
                                    enabled = numero != null,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF177A42),
                                        contentColor = Color.White
                                    )
                                ) { Text("VALIDER") }
                                Button(
                                    onClick = {
                                        pageEnEditionId.value = null
                                    },
                                    modifier = Modifier.weight(1f),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color.DarkGray,
                                        contentColor = Color.White
                                    )
                                ) { Text("ANNULER") }
                            }
                            // Page blanche : demande une confirmation avant d'agir.
                            val confirmeBlanche = remember(page.id) { mutableStateOf(false) }
                            // Two taps are needed: the first arms the confirmation, the second
                            // calls onBlankPage. The label depends on whether the page is already
                            // declared blank.
                            if (!confirmeBlanche.value) {
                                Button(
                                    onClick = { confirmeBlanche.value = true },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF8B1A14),
                                        contentColor = Color.White
                                    )
                                ) { Text(if (estBlanche) "PAGE NON BLANCHE" else "PAGE BLANCHE") }
                            } else {
                                // After onBlankPage the editor closes. confirmeBlanche is not
                                // reset here, but it is keyed on the page id.
                                Button(
                                    onClick = {
                                        onBlankPage(page)
                                        pageEnEditionId.value = null
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFFD32F2F),
                                        contentColor = Color.White
                                    )
                                ) {
                                    // In the already-blank case the number falls back to an empty
                                    // string when the page has none.
                                    Text(
                                        if (estBlanche) "CONFIRMER : page ${initial ?: ""} non blanche"
                                        else "CONFIRMER : page blanche"
                                    )
                                }
                            }
                        }
                    }

                    // Cliché d'une seule page non blanche : ajout de la page blanche voisine.
                    val pageSeule = c.pages.singleOrNull()?.takeUnless { PagesDouteuses.blancheDeclaree(it) }
                    // Offered only when the shot holds exactly one page and that page is not
                    // declared blank.
                    if (pageSeule != null) {
                        // Same effective number as elsewhere: confirmed, else detected.
                        val numeroSeul = pageSeule.confirmedPageNum ?: pageSeule.detectedPageNum
                        // Keyed on the capture id, so opening another shot closes this form.
                        val ajoutBlanche = remember(c.capture.id) { mutableStateOf(false) }
                        if (!ajoutBlanche.value) {
                            // Opening the blank-page form also closes any page number editor, so
                            // only one input is active at a time.
                            Button(
                                onClick = {
                                    ajoutBlanche.value = true
                                    pageEnEditionId.value = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF2A2A2A),
                                    contentColor = Color.White
                                )
                            ) { Text("AJOUTER LA PAGE BLANCHE") }
                        } else {
                            // Côté de la page blanche : d'après la parité des numéros des pages
                            // gauches des autres clichés, sinon d'après le côté de la page.
                            val proposition = remember(c.capture.id, numeroSeul) {
                                // Only left-hand pages of other shots are used to learn which
                                // parity goes on the left in this book.
                                val numerosGauches = list
                                    .filter { it.captureId != c.capture.id && it.side == "GAUCHE" }
                                    .mapNotNull { it.confirmedPageNum ?: it.detectedPageNum }
                                // Majority rule, where a tie counts as even. If this page shares
                                // the left pages' parity it is a left page and the blank goes
                                // after it. For example, left pages 10, 12, 14 and page 7 give
                                // false, so the blank is 6; page 8 with the same left pages gives
                                // 9.
                                val blancheApres = if (numeroSeul != null && numerosGauches.isNotEmpty()) {
                                    (numeroSeul % 2 == 0) ==
                                        (numerosGauches.count { it % 2 == 0 } * 2 >= numerosGauches.size)
                                } else {
                                    // Without a known number or any numbered left pages, a
                                    // left-hand page gets its blank after it and any other side
                                    // gets it before.
                                    pageSeule.side == "GAUCHE"
                                }
                                // A proposal of zero or less, such as a blank before page 1,
                                // becomes null, so the field starts empty.
                                numeroSeul?.let { if (blancheApres) it + 1 else it - 1 }?.takeIf { it > 0 }
                            }
                            // Seeded from the proposal only when the form first appears for this
                            // shot; later proposal changes do not overwrite what was typed.
                            val saisie = remember(c.capture.id) {
                                mutableStateOf(proposition?.toString().orEmpty())
                            }
                            // Positive integers only; anything else leaves numeroBlanche null and
                            // disables VALIDER.
                            val numeroBlanche = saisie.value.toIntOrNull()?.takeIf { it > 0 }
                            // Every page of the book is checked, including the single page itself,
                            // so typing its own number counts as taken. Unlike the page editor, a
                            // taken number blocks validation here.
                            val existe = numeroBlanche != null &&
                                list.any { (it.confirmedPageNum ?: it.detectedPageNum) == numeroBlanche }
                            val focusBlanche = remember { FocusRequester() }
                            // Done adds the blank page only when the number is valid and free,
                            // then closes the form.
                            OutlinedTextField(
                                value = saisie.value,
                                onValueChange = { saisie.value = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(focusBlanche),
                                textStyle = TextStyle(color = Color.White, fontSize = 24.sp),
                                label = { Text("Page blanche") },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done
                                ),
                                keyboardActions = KeyboardActions(onDone = {
                                    if (numeroBlanche != null && !existe) {
                                        // The blank page is added next to pageSeule with the typed
                                        // number; placing it is left to onAddBlankPage.
                                        onAddBlankPage(pageSeule, numeroBlanche)
                                        ajoutBlanche.value = false
                                    }
                                }),
                                singleLine = true
                            )
                            // Keyed on Unit, yet it runs again each time the form reappears,
                            // because closing the form removes the effect from composition.
                            LaunchedEffect(Unit) {
                                focusBlanche.requestFocus()
                            }
                            // A taken number shows the warning. Otherwise, once both numbers are
                            // known, the line describes which side the blank will occupy.
                            if (existe) {
                                Text(
                                    text = "La page ${numeroBlanche} existe déjà dans ce livre.",
                                    color = Color(0xFFFF9800),
                                    fontSize = 14.sp
                                )
                            } else if (numeroBlanche != null && numeroSeul != null) {
                                // A blank number lower than the page's puts the blank on the left.
                                // Equal numbers never reach this branch because that number is
                                // taken.
                                Text(
                                    text = if (numeroBlanche < numeroSeul) {
                                        "Page blanche à gauche, page $numeroSeul à droite."
                                    } else {
                                        "Page $numeroSeul à gauche, page blanche à droite."
                                    },
                                    color = Color(0xFFD6D6D6),
                                    fontSize = 14.sp
                                )
                            }
                            // ANNULER only closes the form; the remembered input is kept for this
                            // shot.
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Button(
                                    onClick = {
                                        if (numeroBlanche != null && !existe) {
                                            onAddBlankPage(pageSeule, numeroBlanche)
                                            ajoutBlanche.value = false
                                        }
                                    },
                                    modifier = Modifier.weight(1f),
                                    enabled = numeroBlanche != null && !existe,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF177A42),
                                        contentColor = Color.White
                                    )
                                ) { Text("VALIDER") }
                                Button(
                                    onClick = { ajoutBlanche.value = false },
                                    modifier = Modifier.weight(1f),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color.DarkGray,
                                        contentColor = Color.White
                                    )
                                ) { Text("ANNULER") }
                            }
                        }
                    }

                    // Pages de ce cliché relevées comme douteuses.
                    val douteuses = c.pages.filter { it.id in pageIds }
                    // One line per doubtful page of this shot, with the reason from pageErrors
                    // when there is one.
                    douteuses.forEach { page ->
                        val numero = page.confirmedPageNum ?: page.detectedPageNum
                        val libellePage = numero?.let { "Page $it" } ?: "Page sans numéro"
                        // A page without an entry in pageErrors just reads "douteuse".
                        val detail = pageErrors[page.id]?.let { " : $it" } ?: ""
                        Text(
                            text = "⚠ $libellePage douteuse$detail",
                            color = Color(0xFFFF9800),
                            fontSize = 16.sp
                        )
                    }
                    // A single button sends all of this shot's doubtful pages together to
                    // onPagesCorrectes.
                    if (douteuses.isNotEmpty()) {
                        Button(
                            onClick = { onPagesCorrectes(douteuses) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Telecommande.JAUNE,
                                contentColor = Color.Black
                            )
                        ) { Text(if (douteuses.size > 1) "PAGES CORRECTES" else "PAGE CORRECTE") }
                    }

                    // Recapture ou suppression du cliché, la suppression après confirmation.
                    val sansPage = c.pages.isEmpty()
                    // Keyed on the shot object itself, so a reloaded shot with changed data starts
                    // unarmed again.
                    val confirmeSuppression = remember(c) { mutableStateOf(false) }
                    // Recapture is hidden for a shot without pages. While deletion is armed, it
                    // moves into the confirmation block below.
                    if (!sansPage && !confirmeSuppression.value) {
                        Button(
                            onClick = { onRecapture(c) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Telecommande.BLEU,
                                contentColor = Color.White
                            )
                        ) { Text("RECAPTURER") }
                    }
                    // First tap only arms the deletion. The actual deletion needs CONFIRMER LA
                    // SUPPRESSION.
                    if (!confirmeSuppression.value) {
                        Button(
                            onClick = { confirmeSuppression.value = true },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF8B1A14),
                                contentColor = Color.White
                            )
                        ) { Text("SUPPRIMER") }
                    } else {
                        // The prompt names the number of pages removed. For example, a shot with 2
                        // pages gives "Supprimer ce cliché et ses 2 page(s) ?" followed by the
                        // recapture hint.
                        Text(
                            text = "Supprimer ce cliché" +
                                (if (c.pages.isNotEmpty()) " et ses ${c.pages.size} page(s)" else "") + " ?" +
                                (if (!sansPage) " Ou le recapturer : la nouvelle photo remplace ses pages." else ""),
                            color = Color.White,
                            fontSize = 15.sp
                        )
                        // After onDeleteCliche the screen returns to the list. The scroll back
                        // finds no index for a shot that is gone and leaves the grid where it is.
                        Button(
                            onClick = {
                                onDeleteCliche(c)
                                retourListe()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFD32F2F),
                                contentColor = Color.White
                            )
                        ) { Text("CONFIRMER LA SUPPRESSION") }
                        // Recapture is offered again as an alternative to deletion, with the same
                        // no-page exception.
                        if (!sansPage) {
                            Button(
                                onClick = { onRecapture(c) },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Telecommande.BLEU,
                                    contentColor = Color.White
                                )
                            ) { Text("RECAPTURER") }
                        }
                        // ANNULER disarms the deletion and restores the normal SUPPRIMER and
                        // RECAPTURER buttons.
                        Button(
                            onClick = { confirmeSuppression.value = false },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.DarkGray,
                                contentColor = Color.White
                            )
                        ) { Text("ANNULER") }
                    }
                }
            }
        } ?: run {
            // Starts from the loaded list, which stays null while loading. Filtering and sorting
            // keep it null in that case.
            var clichesVisibles = clichesState.value
            // Doubtful mode keeps only shots with at least one page whose id is in pageIds.
            if (doubtfulOnly) {
                clichesVisibles = clichesVisibles?.filter { cl -> cl.pages.any { it.id in pageIds } }
            }
            // Numbered shots come first, ordered by their lowest page number; ties and unnumbered
            // shots are ordered by capture id. The gallery in ClichesDuLivre breaks ties by
            // timestamp instead.
            if (sortedState.value) {
                clichesVisibles = clichesVisibles?.sortedWith(
                    compareBy<Cliche>(
                        { cl -> cl.pages.mapNotNull { it.confirmedPageNum ?: it.detectedPageNum }.minOrNull() == null },
                        { cl -> cl.pages.mapNotNull { it.confirmedPageNum ?: it.detectedPageNum }.minOrNull() },
                        { cl -> cl.capture.id }
                    )
                )
            }
            when {
                // Null means the loading has not finished; it is distinct from an empty result.
                clichesVisibles == null -> Text(
                    "Chargement…",
                    color = Color.White,
                    fontSize = 18.sp
                )

                // An empty list in doubtful mode means every doubtful page has been dealt with.
                clichesVisibles.isEmpty() -> Text(
                    text = if (doubtfulOnly) "Plus aucune page douteuse."
                    else "Aucun cliché pour ce livre.",
                    color = Color.White,
                    fontSize = 18.sp
                )

                else -> {
                    // The hint states the current order and what tapping a shot allows in each
                    // mode.
                    Text(
                        text = (if (sortedState.value) "Par numéro de page. " else "Dans l'ordre des prises. ") +
                            if (doubtfulOnly) {
                                "Touchez un cliché pour vérifier sa page douteuse : PAGE CORRECTE, " +
                                    "numéro (en touchant la ligne de la page), recapture ou suppression."
                            } else {
                                "Touchez un cliché raté (main dans le champ, page mal tournée) pour " +
                                    "l'agrandir et le supprimer. Cadre orange : page douteuse."
                            },
                        color = Color(0xFFD6D6D6),
                        fontSize = 14.sp
                    )
                    // Au retour d'un cliché, la grille revient sur le dernier cliché ouvert.
                    LaunchedEffect(retourListeState.value, clichesVisibles) {
                        // The flag is consumed only in list mode. Keying on clichesVisibles as
                        // well lets the scroll run again once the list arrives or changes.
                        if (retourListeState.value) {
                            // dernierClicheId is the reference, not the shot just closed. A
                            // missing id gives -1 and no scroll.
                            val index = clichesVisibles.indexOfFirst { it.capture.id == dernierClicheId }
                            if (index >= 0) gridState.scrollToItem(index)
                            // Reset whether or not the scroll happened, so it does not repeat on
                            // later list changes.
                            retourListeState.value = false
                        }
                    }
                    // Same adaptive 170 dp columns as the gallery, sharing the gridState that the
                    // return scroll uses.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 170.dp),
                        state = gridState,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keyed by capture id so that scroll position and item identity survive
                        // filtering and re-sorting.
                        items(clichesVisibles, key = { it.capture.id }) { cl ->
                            val douteux = cl.pages.any { it.id in pageIds }
                            // A doubtful shot gets a thicker orange frame. Doubtful takes priority
                            // over the blue frame of the last opened shot.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(120.dp)
                                    .border(
                                        if (douteux) 3.dp else 1.dp,
                                        when {
                                            douteux -> Color(0xFFFF9800)
                                            cl.capture.id == dernierClicheId -> Telecommande.BLEU
                                            else -> Color.DarkGray
                                        }
                                    )
                                    .clickable {
                                        // The selection is set before onCliche is called, so the
                                        // detail replaces the grid on the next composition.
                                        selectedState.value = cl
                                        onCliche(cl)
                                    }
                                    .padding(6.dp)
                            ) {
                                Text(cl.libelle, color = Color.White, fontSize = 14.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Marks the reset as done and clears the chosen page number.
 */
fun onReset(resetDone: MutableState<Boolean>, selectedPageNum: MutableState<Int?>) {
    resetDone.value = true
    selectedPageNum.value = null
}

/**
 * Reads the current text of the state without subscribing to anything beyond what any read of a
 * state does.
 */
fun readText(text: MutableState<String>): String = text.value

/**
 * Submits only when a number exists and the flag passed as invalidConfirmDone is false. After
 * submitting, the flag held in invalidConfirmDone1 is set to false.
 */
private fun valider(
    pageNum: Int?,
    invalidConfirmDone: Boolean,
    onValidate: (PageEntity, Int) -> Unit,
    page: PageEntity,
    invalidConfirmDone1: MutableState<Boolean>
) {
    // A null number or a raised flag makes the call do nothing.
    if (pageNum != null && !invalidConfirmDone) {
        onValidate(page, pageNum)
        invalidConfirmDone1.value = false
    }
}

// Keeps only the digits of the input, at most five of them.
private fun digitsOnly(text: MutableState<String>, it: String) {
    // For example, "12a3456" becomes "12345".
    text.value = it.filter { c -> c.isDigit() }.take(5)
}

/**
 * Keyboard-action entry point. It runs exactly the same rule as the click path through valider.
 */
private fun KeyboardActionScope.submitOnKeyboardAction(
    pageNum: Int?,
    invalidConfirmDone: Boolean,
    onValidate: (PageEntity, Int) -> Unit,
    page: PageEntity,
    invalidConfirmDone1: MutableState<Boolean>
) {
    valider(pageNum, invalidConfirmDone, onValidate, page, invalidConfirmDone1)
}

/**
 * Click entry point with the same guard as the keyboard path.
 */
private fun submitOnClick(
    pageNum: Int?,
    invalidConfirmDone: Boolean,
    onValidate: (PageEntity, Int) -> Unit,
    page: PageEntity,
    invalidConfirmDone1: MutableState<Boolean>
) {
    valider(pageNum, invalidConfirmDone, onValidate, page, invalidConfirmDone1)
}

/**
 * Lowers the flag that valider checks before submitting.
 */
private fun dismissInvalid(invalidConfirmDone1: MutableState<Boolean>) {
    invalidConfirmDone1.value = false
}

/**
 * Forwards the pages to the callback unchanged.
 */
private fun invoke(onChange: (List<PageEntity>) -> Unit, pages: List<PageEntity>) {
    onChange(pages)
}

/**
 * Label for the validation button, plural when more than one page is validated.
 */
@Composable
private fun RowScope.validateButtonContent(pages: List<PageEntity>) {
    Text(
        if (pages.size > 1) "\u2713 PAGES CORRECTES" else "\u2713 PAGE CORRECTE",
        fontWeight = FontWeight.Bold
    )
}

/**
 * Reads the dialog flag.
 */
private fun readFlag(showDialog: MutableState<Boolean>): Boolean = showDialog.value

/**
 * Every open and close goes through this single writer.
 */
private fun writeFlag(showDialog: MutableState<Boolean>, value: Boolean) {
    showDialog.value = value
}

/**
 * Raises the dialog flag.
 */
private fun openDialog(showDialog: MutableState<Boolean>) {
    writeFlag(showDialog, true)
}

/**
 * Lowers the dialog flag.
 */
private fun closeDialog(showDialog: MutableState<Boolean>) {
    writeFlag(showDialog, false)
}

/**
 * Passes the shot straight to the callback.
 */
fun selectCliche(onSelect: (Cliche) -> Unit, p: Cliche) {
    onSelect(p)
}

/**
 * Reports the shot first, then clears the selection and raises the return flag, so the list
 * scrolls back afterwards.
 */
private fun selectAndReturn(
    onSelect: (Cliche) -> Unit,
    p: Cliche,
    selectedCliche: MutableState<Cliche?>,
    showList: MutableState<Boolean>
) {
    onSelect(p)
    retourListe(selectedCliche, showList)
}

// Sort key: true when no page of the cliche carries a confirmed or detected number.
private fun hasNoPageNums(cl: Cliche): Boolean =
    cl.pages.all { (it.confirmedPageNum ?: it.detectedPageNum) == null }

// Sort key: lowest confirmed or detected page number, 0 when there is none.
private fun firstPageNum(cl: Cliche): Int =
    cl.pages.mapNotNull { it.confirmedPageNum ?: it.detectedPageNum }.minOrNull() ?: 0

/**
 * Third sort key, used for shots with the same first page number.
 */
private fun captureTime(cl: Cliche): Long = cl.capture.timestamp

/**
 * Wraps itemsIndexed with capture-id keys, so every caller gets stable item identities when the
 * order changes.
 */
private fun LazyGridScope.clichesGrid(
    cliches: List<Cliche>,
    itemContent: @Composable LazyGridItemScope.(index: Int, cliche: Cliche) -> Unit
) {
    // Lazy grid keys must be unique, so two shots with the same capture id cannot appear in the
    // same list.
    itemsIndexed(cliches, key = { _, it -> it.capture.id }, itemContent = itemContent)
}

/**
 * Cliché plein écran avec zoom / pan / double-tap.
 *  - Décodage HORS composition.
 */
@Composable
private fun ClicheZoomable(chemin: String?, modifier: Modifier) {
	// Décode une fois par chemin (en coroutine, pas en composition)
	val bitmap by produceState<Bitmap?>(initialValue = null, chemin) {
		// Decodes on the IO dispatcher whenever the path changes. Until a bitmap arrives, or if
		// the decode yields null, the "…" placeholder stays.
		value = withContext(Dispatchers.IO) { chargerBitmapEchantillonne(chemin) }
	}

	// Zoom and pan are remembered per path, so a new photo opens unzoomed and centred.
	var zoom by remember(chemin) { mutableFloatStateOf(1f) }
	var pan by remember(chemin) { mutableStateOf(Offset.Zero) }
	// The container size is kept in a plain MutableState so clampClicheZoomOffset can read it from
	// inside the gesture handlers; onSizeChanged keeps it current.
	val conteneurState = remember { mutableStateOf(IntSize.Zero) }
	var conteneur by conteneurState
	// Per path, so each new photo shows the help again.
	var aideVisible by remember(chemin) { mutableStateOf(true) }

	// clipToBounds keeps the scaled image from drawing outside the box. The gesture handlers
	// restart when the path changes.
	Box(
		modifier = modifier
			.background(Color(0xFF1A1A1A))
			.clipToBounds()
			.onSizeChanged { conteneur = it }
			.pointerInput(chemin) {
				// A double tap toggles between fit and 3x. A tolerance of 1.01 avoids treating a
				// tiny float residue above 1 as zoomed.
				detectTapGestures(
					onDoubleTap = {
						if (zoom > 1.01f) {
							zoom = 1f; pan = Offset.Zero
						} else {
							// With the layer scaled about its centre, a point at offset d from the
							// centre moves to 3d. Translating by -2d brings the tapped point back
							// under the finger.
							val cx = conteneur.width / 2f; val cy = conteneur.height / 2f
							// For example, in a 1000 by 600 box a tap at (700, 300) is 200 px
							// right of centre, so the pan is (-400, 0). That is within the limit
							// of 1000 * 2 / 2 = 1000.
							zoom = 3f
							// Zoom centré sur le point touché
							pan = clampClicheZoomOffset(conteneurState, (it - Offset(cx, cy)) * -2f, 3f)
						}
					}
				)
			}
			.pointerInput(chemin) {
				// Pinch + pan combinés
				detectTransformGestures { centroid, panDelta, zoomDelta, _ ->
					val newZoom = (zoom * zoomDelta).coerceIn(1f, 6f)
					// ratio is the scale change of this gesture step. Clamping zoom to 1..6 first
					// means ratio is 1 at the limits, so only panning applies there.
					val ratio = newZoom / zoom
					val cx = conteneur.width / 2f
					val cy = conteneur.height / 2f
					// Scales the old pan with the zoom and shifts by the centroid's offset times
					// (1 - ratio), so the point under the fingers stays put, then adds the drag.
					// For example, zooming from 1 to 2 with the centroid 100 px right of centre
					// gives a pan of (-100, 0).
					val nouvelleTranslation =
						pan * ratio +
								(centroid - Offset(cx, cy)) * (1f - ratio) +
								panDelta
					// Clamped with the new zoom, so the limits match the scale being applied.
					val bornee = clampClicheZoomOffset(conteneurState, nouvelleTranslation, newZoom)
					pan = bornee
					// The zoom is written after the pan so the next event computes ratio against
					// the zoom that was used here.
					zoom = newZoom
				}
			},
		contentAlignment = Alignment.Center
	) {
		// Local copy so the null check applies to a stable value.
		val bmp = bitmap
		if (bmp == null) {
			Text("…", color = Color.Gray)
		} else {
			// ContentScale.Fit sizes the image at zoom 1; graphicsLayer then scales and translates
			// it about the centre without a new layout.
			Image(
				bitmap = bmp.asImageBitmap(),
				contentDescription = "Cliché",
				modifier = Modifier
					.fillMaxSize()
					.graphicsLayer(
						scaleX = zoom,
						scaleY = zoom,
						translationX = pan.x,
						translationY = pan.y
					),
				contentScale = ContentScale.Fit
			)
		}

		// Mini-aide discrète, masquée après 3 s
		LaunchedEffect(chemin) { delay(3000); aideVisible = false }
		// The help stays visible for three seconds after each new path, then fades out.
		AnimatedVisibility(
			modifier = Modifier
				.align(Alignment.TopCenter)
				.padding(10.dp),
			visible = aideVisible,
			enter = fadeIn(),
			exit = fadeOut()
		) {
			// The help text is drawn from clicheAideContent.
			clicheAideContent()
		}
	}
}

/**
 * Reads the zoom scale.
 */
private fun clicheZoomScale(state: MutableFloatState): Float = state.floatValue

/**
 * Reads the pan offset.
 */
private fun clicheZoomOffset(state: MutableState<Offset>): Offset = state.value

/**
 * Writes the pan offset.
 */
private fun setClicheZoomOffset(state: MutableState<Offset>, v: Offset) {
    state.value = v
}

/**
 * Reads the container size that the pan limits depend on.
 */
private fun clicheZoomSize(state: MutableState<IntSize>): IntSize = state.value

/**
 * Writes the container size.
 */
private fun setClicheZoomSize(state: MutableState<IntSize>, v: IntSize) {
    state.value = v
}

// Keeps the pan offset within the overflow of the zoomed image.
private fun clampClicheZoomOffset(
    sizeState: MutableState<IntSize>,
    offset: Offset,
    scale: Float,
): Offset {
    // The scaled image overflows by width * (scale - 1) in total, half on each side. For example,
    // width 1000 at scale 3 allows ±1000; at scale 1 the limit is 0, which forces the pan back to
    // zero.
    val maxX = clicheZoomSize(sizeState).width * (scale - 1f) / 2f
    val maxY = clicheZoomSize(sizeState).height * (scale - 1f) / 2f
    // coerceIn accepts the range because maxX and maxY are never negative while scale is at least
    // 1.
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/**
 * Stores the new size so that later clamping uses current limits.
 */
internal fun onClicheZoomSizeChanged(sizeState: MutableState<IntSize>, size: IntSize) {
    setClicheZoomSize(sizeState, size)
}

/**
 * Reads the zoom-enabled flag.
 */
private fun clicheZoomEnabled(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the zoom-enabled flag.
 */
private fun setClicheZoomEnabled(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * Thumbnail of a shot, decoded at the given pixel width. The same "…" placeholder shows while
 * decoding and when decoding yields nothing.
 */
@Composable
internal fun MiniatureCliche(
    chemin: String?,
    largeurPx: Int,
    modifier: Modifier,
) {
    // Decoded again on the IO dispatcher if either the path or the target width changes.
    val bitmap by
        produceState<Bitmap?>(initialValue = null, chemin, largeurPx) {
            value = withContext(Dispatchers.IO) { decodeMiniature(chemin, largeurPx) }
        }
    Box(
        modifier = modifier.background(Color(0xFF1A1A1A)),
        contentAlignment = Alignment.Center,
    ) {
        // The !! below relies on this check; it reads the same delegated state within the same
        // composition.
        if (bitmap != null) {
            Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = "Cliché",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            Text("…", color = Color.Gray)
        }
    }
}

// Suggests a page number from the nearest neighbouring page whose number is known.
internal fun numeroPropose(pages: List<PageEntity>, p: PageEntity): Int? {
    // A page that is not in the list gets no proposal.
    val idx = pages.indexOfFirst { it.id == p.id }.takeIf { it >= 0 } ?: return null
    // Looks at most six positions away, trying the page before before the page after at each
    // distance.
    for (d in 1 until 7) {
        // A page d positions earlier numbered n suggests n + d. For example, if the page two
        // places before is 10, the proposal is 12.
        pages.getOrNull(idx - d)?.let { it.confirmedPageNum ?: it.detectedPageNum }?.let { return it + d }
        // A page d positions later numbered n suggests n - d. If that is zero or less, null is
        // returned at once rather than trying pages farther away.
        pages.getOrNull(idx + d)?.let { it.confirmedPageNum ?: it.detectedPageNum }?.let { val s = it - d; return s.takeIf { n -> n > 0 } }
    }
    // No numbered neighbour within six positions.
    return null
}

/**
 * Shows the photo of one page, fitted to the box.
 */
@Composable
fun PhotoDePage(page: PageEntity, photo: String?, modifier: Modifier) {
    // Reload the bitmap off the main thread whenever the page or its photo changes.
    val bitmap by produceState<Bitmap?>(initialValue = null, page.id, photo) {
        value = withContext(Dispatchers.IO) {
            decodePhotoDePage(photo, page)
        }
    }

    Box(
        modifier = modifier.background(Color(0xFF1A1A1A)),
        contentAlignment = Alignment.Center,
    ) {
        // Local copy so that the null check applies to a stable value.
        val loaded = bitmap
        if (loaded == null) {
            // The same text shows while the decode is running and when it yields no bitmap.
            Text("Photo indisponible", color = Color.Gray)
        } else {
            Image(
                loaded.asImageBitmap(),
                contentDescription = "Photo de la page",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
