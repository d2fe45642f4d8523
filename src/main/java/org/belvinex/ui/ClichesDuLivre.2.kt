package org.belvinex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.belvinex.Telecommande
import org.belvinex.db.PageEntity
import org.belvinex.ocr.PagesDouteuses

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
        // Clearing the selection brings back the grid. The flag asks the grid to scroll back to
        // the last opened cliché.
        selectedState.value = null
        retourListeState.value = true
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
            Text(
                text = if (doubtfulOnly) "PAGES DOUTEUSES (${pageIds.size})"
                else "CLICHÉS DU LIVRE${clichesState.value?.let { " (${it.size})" } ?: ""}",
                color = if (doubtfulOnly) Color(0xFFFF9800) else Color(0xFFEBFF28),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Sorting applies only to the grid, so its toggle is hidden in the detail view.
            if (selectedState.value == null) {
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
        // The detail view shows whenever a cliché is selected. The let block ends on a Row call,
        // which yields Unit and never null, so the run branch below shows the grid only when
        // nothing is selected.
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
                    c.pages.forEach { page ->
                        val initial = page.confirmedPageNum ?: page.detectedPageNum
                        // Any side other than "GAUCHE" or "DROITE", including null, shows as
                        // "Page".
                        val cote = when (page.side) {
                            "GAUCHE" -> "Gauche"
                            "DROITE" -> "Droite"
                            else -> "Page"
                        }
                        val estBlanche = PagesDouteuses.blancheDeclaree(page)
                        // Only the page whose id matches gets the editor. Every other page keeps
                        // its summary row.
                        if (pageEnEditionId.value != page.id) {
                            Row(
                                Modifier.fillMaxWidth(),
                                Arrangement.spacedBy(6.dp),
                                Alignment.CenterVertically
                            ) {
                                Button(
                                    onClick = { pageEnEditionId.value = page.id },
                                    modifier = Modifier.weight(1f),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF2A2A2A),
                                        contentColor = Color.White
                                    )
                                ) { Text(if (estBlanche) "$cote : blanche" else "$cote : ${initial ?: "?"}") }
                                // A page declared blank gets no OK button.
                                if (!estBlanche) {
                                    Button(
                                        onClick = { onConfirmPage(page) },
                                        modifier = Modifier
                                            .width(64.dp)
                                            .semantics {
                                                // The visible text is only "OK". This description
                                                // names the page for accessibility services.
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
                                // The text is seeded from the confirmed number, else the detected
                                // one, else numeroPropose. If all are null, the field starts
                                // empty. The state lives only while the editor is open, so each
                                // opening reseeds it.
                                mutableStateOf(
                                    (initial ?: numeroPropose(list, page))?.toString().orEmpty()
                                )
                            }
                            // Only a positive integer is accepted. An empty field, "0", a negative
                            // value or non-digits give null, which disables VALIDER and makes the
                            // Done key do nothing.
                            val numero = input.value.toIntOrNull()?.takeIf { it > 0 }
                            // Une autre page du livre porte-t-elle déjà ce numéro ?
                            val doublon = numero != null &&
                                list.any { it.id != page.id && (it.confirmedPageNum ?: it.detectedPageNum) == numero }
                            // Quand l'éditeur s'ouvre, on place le curseur dans le champ.
                            val focusEdition = remember { FocusRequester() }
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
                                        // The Done key follows the same rule as VALIDER. An
                                        // invalid number leaves the editor open.
                                        onSetPage(page, numero)
                                        pageEnEditionId.value = null
                                    }
                                }),
                                singleLine = true
                            )
                            // This is keyed on the page, so focus is requested each time that
                            // page's editor enters composition.
                            LaunchedEffect(page.id) {
                                focusEdition.requestFocus()
                            }
                            if (doublon) {
                                Text(
                                    text = "La page ${numero} existe déjà dans ce livre.",
                                    color = Color(0xFFFF9800),
                                    fontSize = 14.sp
                                )
                            }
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
                            // The confirmation state is dropped when the editor closes, so every
                            // new opening asks again.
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
                    if (pageSeule != null) {
                        val numeroSeul = pageSeule.confirmedPageNum ?: pageSeule.detectedPageNum
                        val ajoutBlanche = remember(c.capture.id) { mutableStateOf(false) }
                        if (!ajoutBlanche.value) {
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
                                val numerosGauches = list
                                    .filter { it.captureId != c.capture.id && it.side == "GAUCHE" }
                                    .mapNotNull { it.confirmedPageNum ?: it.detectedPageNum }
                                // Example: other clichés have left pages 2, 4 and 6, so left pages
                                // count as even. A single page 8 is then a left page, the blank
                                // goes after it and 9 is proposed. A single page 7 gets 6. A
                                // parity tie, such as 2 and 3, counts as even because the test
                                // uses >=.
                                val blancheApres = if (numeroSeul != null && numerosGauches.isNotEmpty()) {
                                    (numeroSeul % 2 == 0) ==
                                        (numerosGauches.count { it % 2 == 0 } * 2 >= numerosGauches.size)
                                } else {
                                    // This fallback applies when the page has no number or no
                                    // other cliché has a numbered left page. A left page then gets
                                    // its blank after it.
                                    pageSeule.side == "GAUCHE"
                                }
                                // With no number nothing is proposed. A page 1 whose blank would
                                // come before it gives 0, which is dropped, so the field starts
                                // empty.
                                numeroSeul?.let { if (blancheApres) it + 1 else it - 1 }?.takeIf { it > 0 }
                            }
                            // This is keyed on the capture only. Once the entry is open, typed
                            // text is kept even if the proposal is recomputed.
                            val saisie = remember(c.capture.id) {
                                mutableStateOf(proposition?.toString().orEmpty())
                            }
                            val numeroBlanche = saisie.value.toIntOrNull()?.takeIf { it > 0 }
                            // Unlike the duplicate check in the page editor, this one does not
                            // skip any page. Here a clash also blocks validation instead of only
                            // warning.
                            val existe = numeroBlanche != null &&
                                list.any { (it.confirmedPageNum ?: it.detectedPageNum) == numeroBlanche }
                            val focusBlanche = remember { FocusRequester() }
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
                                        // These are the same conditions as VALIDER, so the Done
                                        // key can never add a page number that already exists.
                                        onAddBlankPage(pageSeule, numeroBlanche)
                                        ajoutBlanche.value = false
                                    }
                                }),
                                singleLine = true
                            )
                            // This runs each time the entry opens, because closing removes it from
                            // composition.
                            LaunchedEffect(Unit) {
                                focusBlanche.requestFocus()
                            }
                            if (existe) {
                                Text(
                                    text = "La page ${numeroBlanche} existe déjà dans ce livre.",
                                    color = Color(0xFFFF9800),
                                    fontSize = 14.sp
                                )
                            } else if (numeroBlanche != null && numeroSeul != null) {
                                // A lower number puts the blank on the left, a higher one on the
                                // right.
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
                    douteuses.forEach { page ->
                        val numero = page.confirmedPageNum ?: page.detectedPageNum
                        // A page with neither a confirmed nor a detected number is still listed.
                        val libellePage = numero?.let { "Page $it" } ?: "Page sans numéro"
                        // The error detail is appended only when pageErrors has an entry for the
                        // page.
                        val detail = pageErrors[page.id]?.let { " : $it" } ?: ""
                        Text(
                            text = "⚠ $libellePage douteuse$detail",
                            color = Color(0xFFFF9800),
                            fontSize = 16.sp
                        )
                    }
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
                    // This is keyed on the cliché value, so a different cliché starts without a
                    // pending deletion.
                    val confirmeSuppression = remember(c) { mutableStateOf(false) }
                    // Recapture is hidden for a cliché without pages. During confirmation it moves
                    // below the delete button, so it never shows twice.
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
                        // The page count is mentioned only when there are pages.
                        Text(
                            text = "Supprimer ce cliché" +
                                (if (c.pages.isNotEmpty()) " et ses ${c.pages.size} page(s)" else "") + " ?" +
                                (if (!sansPage) " Ou le recapturer : la nouvelle photo remplace ses pages." else ""),
                            color = Color.White,
                            fontSize = 15.sp
                        )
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
                        // Recapture is offered as an alternative to deletion only when there are
                        // pages to replace.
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
            var clichesVisibles = clichesState.value
            if (doubtfulOnly) {
                // A null list stays null, so the loading text still shows in doubtful mode.
                clichesVisibles = clichesVisibles?.filter { cl -> cl.pages.any { it.id in pageIds } }
            }
            if (sortedState.value) {
                // Clichés with no numbered page sort last, because false comes before true. The
                // rest sort by their smallest page number, and capture id breaks ties. Example:
                // pages 12 and 11 sort under 11.
                clichesVisibles = clichesVisibles?.sortedWith(
                    compareBy<Cliche>(
                        { cl -> cl.pages.mapNotNull { it.confirmedPageNum ?: it.detectedPageNum }.minOrNull() == null },
                        { cl -> cl.pages.mapNotNull { it.confirmedPageNum ?: it.detectedPageNum }.minOrNull() },
                        { cl -> cl.capture.id }
                    )
                )
            }
            when {
                clichesVisibles == null -> Text(
                    "Chargement…",
                    color = Color.White,
                    fontSize = 18.sp
                )

                clichesVisibles.isEmpty() -> Text(
                    text = if (doubtfulOnly) "Plus aucune page douteuse."
                    else "Aucun cliché pour ce livre.",
                    color = Color.White,
                    fontSize = 18.sp
                )

                else -> {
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
                        if (retourListeState.value) {
                            // If the last opened cliché is gone, for example just deleted, the
                            // index is -1 and the grid stays where it was.
                            val index = clichesVisibles.indexOfFirst { it.capture.id == dernierClicheId }
                            if (index >= 0) gridState.scrollToItem(index)
                            retourListeState.value = false
                        }
                    }
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 170.dp),
                        state = gridState,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying items on the capture id keeps each cell's state tied to its
                        // cliché across sorting and filtering.
                        items(clichesVisibles, key = { it.capture.id }) { cl ->
                            val douteux = cl.pages.any { it.id in pageIds }
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(120.dp)
                                    .border(
                                        if (douteux) 3.dp else 1.dp,
                                        when {
                                            // The doubtful border takes precedence over the
                                            // highlight of the last opened cliché.
                                            douteux -> Color(0xFFFF9800)
                                            cl.capture.id == dernierClicheId -> Telecommande.BLEU
                                            else -> Color.DarkGray
                                        }
                                    )
                                    .clickable {
                                        // The selection is set before onCliche runs.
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
