/*
 * Shows the Compose dialogs that let a user choose which scanned pages hold illustrations: a
 * yes/no prompt, a thumbnail grid of detected candidates, and a text field for adding pages by
 * page number. None of them stores a result; each reports the user's choice through the callbacks
 * it is given, and the caller decides which dialog to show next and when to close it. The grid
 * dialog holds the only shared state, the selected page id. It passes that id down to each
 * thumbnail card, together with callbacks that change it.
 */
package org.belvinex.ui

import android.graphics.Bitmap
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.belvinex.db.PageEntity
import org.belvinex.ocr.IllustrationManager

/**
 * Lists detected candidate pages as a two-column thumbnail grid and lets the user pick one to
 * crop. A page reaches onIllustrationSelected in two ways: through the DÉCOUPER button on its
 * card, which reports it at once, or by selecting a card and then pressing the confirm button.
 * Dismissing from outside calls onClose, which is separate from onAllSkipped.
 */
@Composable
fun IllustrationSelectionDialog(
    illustrationCandidates: List<PageEntity>,
    onIllustrationSelected: (PageEntity) -> Unit,
    onAllSkipped: () -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Load thumbnails as Bitmaps for display
    val thumbnailBitmaps = remember(illustrationCandidates) {
        // loadThumbnail is called inline during composition, once per candidate. Because remember
        // is keyed on the candidate list, the thumbnails are loaded again only when that list
        // changes by equality.
        val map = mutableStateMapOf<Int, Bitmap?>()
        illustrationCandidates.forEach { page ->
            val bitmap = IllustrationManager.loadThumbnail(page.pageImagePath, 150)
            // A null result is stored as it is, and the card then shows the red loading-error
            // text. Entries are keyed by page id, so two candidates with the same id would share
            // one thumbnail.
            map[page.id] = bitmap
        }
        map
    }
    // 0 means nothing is selected. The checks below treat any id above 0 as a selection, so
    // candidate ids are expected to be positive.
    val selectedPageId = remember { mutableIntStateOf(0) }

    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text(
                "${illustrationCandidates.size} illustration(s) détectée(s)",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    "Cliquez sur une miniature pour la découper. Les illustrations détectées seront stockées en WebP compressé et liées dans le texte OCR.",
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 11.sp,
                    lineHeight = 14.sp
                )

                // Grid of illustration thumbnails (2 columns)
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Grid keys must be unique, so candidate ids must not repeat. onSelect only
                    // highlights the card. onCrop reports the page straight to the caller without
                    // going through the confirm button.
                    items(illustrationCandidates, key = { it.id }) { page ->
                        IllustrationThumbnailCard(
                            page = page,
                            bitmap = thumbnailBitmaps[page.id],
                            isSelected = selectedPageId.intValue == page.id,
                            onSelect = { selectedPageId.intValue = page.id },
                            onCrop = { onIllustrationSelected(page) }
                        )
                    }
                }

                // Selected page indicator
                val statusText = if (selectedPageId.intValue > 0) {
                    // The page is looked up again by id rather than stored, so the label follows
                    // the current candidate list.
                    val selectedPage = illustrationCandidates.find { it.id == selectedPageId.intValue }
                    "Page ${selectedPage?.confirmedPageNum} ${selectedPage?.side} sélectionnée"
                } else {
                    "Sélectionnez une illustration"
                }
                Text(
                    statusText,
                    color = Color.Cyan,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        confirmButton = {
            if (selectedPageId.intValue > 0) {
                // The button is rendered only while a page is selected, so the dialog has no
                // confirm button until the user taps a card.
                Button(
                    onClick = {
                        val selectedPage = illustrationCandidates.find { it.id == selectedPageId.intValue }
                        if (selectedPage != null) {
                            // The null check covers a selection whose page has left the candidate
                            // list since it was picked. In that case the click does nothing.
                            onIllustrationSelected(selectedPage)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Cyan,
                        contentColor = Color.Black
                    )
                ) {
                    Text("CONFIRMER & DÉCOUPER", fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            Button(
                onClick = {
                    if (selectedPageId.intValue == 0) {
                        // With nothing selected, this button skips every candidate at once. For
                        // example, opening the dialog and pressing IGNORER straight away calls
                        // onAllSkipped.
                        onAllSkipped()
                    } else {
                        // With a page selected, the same button only clears the selection. That
                        // hides the confirm button and turns this label back into IGNORER, so a
                        // second press then skips all candidates.
                        selectedPageId.intValue = 0
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)
            ) {
                // The label uses the same selection check as onClick, so the text shown always
                // matches the action taken.
                Text(
                    if (selectedPageId.intValue == 0) "IGNORER" else "Précédent"
                )
            }
        },
        containerColor = Color(0xFF1A1A1A),
        textContentColor = Color.White
    )
}

/**
 * Draws one candidate: its thumbnail, page number and side, detection confidence and a crop
 * button. Tapping the card body only calls onSelect. The button calls onSelect and then onCrop, so
 * the card is highlighted as the crop is reported. Confidence is shown as a whole percentage:
 * 0.876 becomes 87.6, which formats with no decimals as 88%.
 */
@Composable
fun IllustrationThumbnailCard(
    page: PageEntity,
    bitmap: Bitmap?,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onCrop: () -> Unit
) {
    Column(
        modifier = Modifier
            .background(
                if (isSelected) Color.Cyan.copy(alpha = 0.2f) else Color.DarkGray,
                androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
            )
            .clickable { onSelect() }
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Thumbnail image
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp)
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // bitmap is null either when loading returned null or when the map has no entry for
            // this page id.
            if (bitmap != null) {
                // ContentScale.Fit keeps the whole page visible inside the fixed 100 dp box, with
                // the black background filling the unused space.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Page ${page.confirmedPageNum} ${page.side}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    "Erreur\nchargement",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.Red,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Page info
        Text(
            "P. ${page.confirmedPageNum}\n${page.side}",
            modifier = Modifier.fillMaxWidth(),
            color = if (isSelected) Color.Cyan else Color.White,
            fontSize = 10.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )

        // Confidence indicator
        Text(
            "Confiance: ${"%.0f".format(page.confidence * 100)}%",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 9.sp
        )

        // Select and crop
        Button(
            onClick = { onSelect(); onCrop() },
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isSelected) Color.Cyan else Color.DarkGray,
                contentColor = if (isSelected) Color.Black else Color.White
            )
        ) {
            // The label stays the same whether or not the card is selected; only the button
            // colours change.
            Text("DÉCOUPER", fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Asks whether to process the detected illustrations. Tapping outside or pressing back counts as
 * no, because onDismissRequest is onNo.
 */
@Composable
fun ConfirmIllustrationDialog(onYes: () -> Unit, onNo: () -> Unit) {
    AlertDialog(
        onDismissRequest = onNo,
        title = { Text("Illustrations détectées", color = Color.White, fontWeight = FontWeight.Bold) },
        text = {
            Text(
                "VisionBot a trouvé des gravures. Voulez-vous les traiter et les lier dans ce chapitre ?",
                color = Color.White.copy(alpha = 0.8f)
            )
        },
        confirmButton = {
            Button(
                onClick = onYes,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Cyan,
                    contentColor = Color.Black
                )
            ) {
                // The button lays out its content in a row, so this spacer puts an 8 dp gap before
                // the label.
                Spacer(modifier = Modifier.width(8.dp))
                Text("OUI, TRAITER MAINTENANT", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            Button(
                onClick = onNo,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)
            ) {
                Spacer(modifier = Modifier.width(8.dp))
                Text("NON, IGNORER", fontWeight = FontWeight.Bold)
            }
        },
        containerColor = Color(0xFF1A1A1A),
        textContentColor = Color.White
    )
}

/**
 * Lets the user add illustration pages by typing their page numbers. count is only displayed and
 * places no limit on how many pages can be added. The typed text is parsed only when the confirm
 * button is pressed and when its label is drawn.
 */
@Composable
fun ManualIllustrationDialog(
    count: Int,
    allPages: List<PageEntity>,
    onPagesSelected: (List<PageEntity>) -> Unit,
    onDismiss: () -> Unit
) {
    // The text survives recomposition but not the dialog leaving composition, so reopening the
    // dialog starts with an empty field.
    val input = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                "Ajouter des illustrations",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    "$count illustration(s) détectée(s) automatiquement.",
                    color = Color.Cyan,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Indiquez les numéros des autres pages qui contiennent des illustrations (séparés par des virgules ou des espaces). Ex: 184, 190, 212",
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 11.sp,
                    lineHeight = 14.sp
                )
                // Every keystroke is stored unchanged; no filtering or parsing happens here.
                TextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp),
                    textStyle = androidx.compose.material3.LocalTextStyle.current.copy(
                        color = Color.White,
                        fontSize = 13.sp
                    ),
                    placeholder = { Text("184, 190, 212", color = Color.Gray) },
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color(0xFF2A2A2A),
                        unfocusedContainerColor = Color(0xFF2A2A2A),
                        cursorColor = Color.Cyan,
                        focusedIndicatorColor = Color.Cyan,
                        unfocusedIndicatorColor = Color.Gray
                    )
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val pageNums = input.value
                        .split(",", " ", ";")
                        .mapNotNull { it.trim().toIntOrNull() }
                        .toSet()
                    val selectedPages = allPages.filter { it.confirmedPageNum in pageNums && !it.isDuplicate }
                    if (selectedPages.isNotEmpty()) {
                        // Worked example: "184, 190;abc 190" is split on comma, space and
                        // semicolon into "184", "", "190", "abc", "190". Blanks and non-numbers
                        // are dropped, and the set keeps {184, 190}. Only pages whose
                        // confirmedPageNum is in that set and that are not marked isDuplicate are
                        // passed on, in allPages order.
                        onPagesSelected(selectedPages)
                    } else {
                        // If no page matches, for example with empty input or only numbers that
                        // are absent from allPages, the dialog closes through onDismiss, exactly
                        // as Annuler would.
                        onDismiss()
                    }
                },
                modifier = Modifier.height(44.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Cyan,
                    contentColor = Color.Black
                )
            ) {
                // The label is recomputed from the raw text on every keystroke. It counts parsed
                // numbers, repeats included, rather than matched pages, so it can differ from the
                // number of pages passed to onPagesSelected.
                val pageCount = input.value.split(",", " ", ";").mapNotNull { it.trim().toIntOrNull() }.size
                Text("Ajouter ($pageCount)", fontWeight = FontWeight.Bold, fontSize = 12.sp)
            }
        },
        dismissButton = {
            Button(
                onClick = onDismiss,
                modifier = Modifier.height(44.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)
            ) {
                // Cancelling discards the typed text without parsing it.
                Text("Annuler", fontWeight = FontWeight.Bold, fontSize = 12.sp)
            }
        },
        containerColor = Color(0xFF1A1A1A),
        textContentColor = Color.White
    )
}
