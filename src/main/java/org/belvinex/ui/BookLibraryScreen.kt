/*
 * Renders the book list screen and sends every book action back to the caller through the on…
 * callbacks; the screen never changes books itself. The caller's selectedBookId is matched against
 * books to pick the selected book, and bandes is rebuilt on each recomposition from that
 * selection, which enables or disables its book actions. Create, rename and delete each go through
 * a dialog driven by local state: a flag for create, and a nullable book for rename and delete.
 * The buttons for an action set that state, and the dialog clears it on confirm, cancel or
 * dismissal. Reglages.bandeAffichee chooses between the screen's own ACCUEIL and NOUVEAU LIVRE
 * buttons and the per-row action buttons under the selected book.
 */
package org.belvinex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.belvinex.AvecBande
import org.belvinex.BoutonBande
import org.belvinex.Reglages
import org.belvinex.Telecommande
import org.belvinex.db.BookEntity

/**
 * ExperimentalLayoutApi is the opt-in that the FlowRow used for the per-row buttons requires.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun BookLibraryScreen(
    books: List<BookEntity>,
    selectedBookId: Int?,
    onSelectBook: (BookEntity) -> Unit,
    onCreateBook: (String) -> Unit,
    onRenameBook: (BookEntity, String) -> Unit,
    onDeleteBook: (BookEntity) -> Unit,
    onCover: (BookEntity) -> Unit = {},
    onPages: (BookEntity) -> Unit = {},
    onCloseBook: (BookEntity) -> Unit = {},
    onReopenBook: (BookEntity) -> Unit = {},
    onClose: () -> Unit
) {
    // While true, the create dialog at the end of the screen is composed; it is set back to false
    // on create, cancel or dismissal.
    var showCreateDialog by remember { mutableStateOf(false) }
    // Each opener of the create dialog clears this first, so a title typed and then cancelled does
    // not come back the next time.
    var newTitle by remember { mutableStateOf("") }
    // A non-null value means the rename dialog is open for that book. Clearing it closes the
    // dialog. bookToDelete works the same way for the delete dialog.
    // The states themselves are handed to the rows (BookEntryContent), whose buttons open the
    // dialogs.
    val bookToRenameState = remember { mutableStateOf<BookEntity?>(null) }
    // The delegate reads and writes the same state object that is handed to the rows, so when a
    // row sets it, this screen opens the rename dialog.
    var bookToRename by bookToRenameState
    // Every opener here copies the book's current title into this before setting bookToRename, so
    // the field starts filled rather than empty.
    val renameTitleState = remember { mutableStateOf("") }
    var renameTitle by renameTitleState
    val bookToDeleteState = remember { mutableStateOf<BookEntity?>(null) }
    var bookToDelete by bookToDeleteState
    // Remembered so one formatter serves every row across recompositions; the pattern gives
    // day/month/four-digit year and 24-hour time in the device's default time zone.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRENCH) }
    // Read during composition, and it decides which set of buttons and labels appears below.
    val bandeAffichee = Reglages.bandeAffichee

    // Null when selectedBookId is null or matches no book in the list, for example after the
    // selected book has left books; every book action in bandes is then disabled.
    val selectedBook = books.firstOrNull { it.id == selectedBookId }
    // The label follows the selected book's termine flag; with no selection it reads CLÔTURER,
    // though that button is then disabled.
    val libelleCloture = if (selectedBook?.termine == true) "ROUVRIR" else "CLÔTURER"
    // Each entry pairs a label with a Telecommande colour and an action. The actions check
    // selectedBook again with let, so a click with nothing selected does nothing.
    val bandes = listOf(
        BoutonBande("ACCUEIL", Telecommande.ROUGE, onClose),
        BoutonBande("NOUVEAU LIVRE", Telecommande.VERT, { newTitle = ""; showCreateDialog = true }),
        BoutonBande("COUVERTURE", Telecommande.BLEU, { selectedBook?.let { onCover(it) } }, enabled = selectedBook != null),
        BoutonBande("PAGES", Telecommande.JAUNE, { selectedBook?.let { onPages(it) } }, enabled = selectedBook != null),
        BoutonBande(
            libelleCloture,
            Telecommande.GRIS,
            { selectedBook?.let { if (it.termine) onReopenBook(it) else onCloseBook(it) } },
            enabled = selectedBook != null
        ),
        BoutonBande("RENOMMER", Telecommande.GRIS, { selectedBook?.let { renameTitle = it.title; bookToRename = it } }, enabled = selectedBook != null),
        BoutonBande("SUPPRIMER", Telecommande.GRIS, { selectedBook?.let { bookToDelete = it } }, enabled = selectedBook != null)
    )
    // The content lambda given to AvecBande holds the whole screen, dialogs included; the closing
    // "} }" at the end of the function closes this Box and that lambda.
    AvecBande(bandes, Alignment.TopEnd) { Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) takes all remaining width, which pushes the ACCUEIL button to the right
            // edge.
            Text(
                "MES LIVRES",
                modifier = Modifier.weight(1f),
                color = Color.Green,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            // Shown only when bandeAffichee is false, this mirrors the ACCUEIL entry of bandes and
            // calls the same onClose.
            if (!bandeAffichee) Button(onClick = onClose, colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)) {
                Text("ACCUEIL")
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        // Mirrors the NOUVEAU LIVRE entry of bandes, with the same reset of newTitle before
        // opening.
        if (!bandeAffichee) Button(
            onClick = { newTitle = ""; showCreateDialog = true },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Yellow, contentColor = Color.Black)
        ) {
            Text("NOUVEAU LIVRE", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }

        // This spacer belongs to the button above, so with the strip on the list starts 16 dp
        // under the header instead of 16 + 56 + 16 dp.
        if (!bandeAffichee) Spacer(modifier = Modifier.height(16.dp))
        // An empty list shows a grey message in place of the LazyColumn.
        if (books.isEmpty()) {
            Text("Aucun livre pour l'instant.", color = Color.Gray, fontSize = 16.sp)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A click anywhere on a row selects it. The background comes after clickable and
                // before padding, so the dark green highlight also covers the 8 dp padding.
                items(books) { book ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectBook(book) }
                            .background(if (book.id == selectedBookId) Color(0xFF082208) else Color.Transparent)
                            .padding(8.dp)
                    ) {
                        // BookEntryContent returns a composable that the trailing () calls at
                        // once; it receives the shared rename and delete states so its own buttons
                        // can open the same dialogs.
                        BookEntryContent(bandeAffichee, onCover, book, book.id == selectedBookId, dateFormat,
                            renameTitleState, bookToRenameState, bookToDeleteState)()
                        // Appears only with the strip on, only for the selected book, and only
                        // when that book's termine is true.
                        if (bandeAffichee && book.id == selectedBookId && book.termine) Text("✓ lu jusqu'au bout", color = Color.Yellow, fontSize = 12.sp)
                        // Date reads dateCreated as milliseconds since the epoch before dateFormat
                        // turns it into text.
                        Text(
                            text = "Créé le ${dateFormat.format(Date(book.dateCreated))}",
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                        // The per-row buttons appear under the selected book only, and only with
                        // the strip on. They write the same states as the strip entries, so both
                        // paths open the same dialogs.
                        if (bandeAffichee && book.id == selectedBookId) {
                            FlowRow(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Button(onClick = { onCover(book) }, colors = ButtonDefaults.buttonColors(containerColor = Color.Cyan, contentColor = Color.Black), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
                                    Text("COUVERTURE")
                                }
                                // The Start arrangement of FlowRow adds no horizontal gap, so
                                // spacers separate the buttons, while verticalArrangement puts 4
                                // dp between wrapped lines.
                                Spacer(Modifier.width(4.dp))
                                // The title is copied before bookToRename is set, so the dialog
                                // opens already filled with this book's title.
                                Button(onClick = { renameTitle = book.title; bookToRename = book }, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
                                    Text("RENOMMER")
                                }
                                Spacer(Modifier.width(4.dp))
                                Button(onClick = { bookToDelete = book }, colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
                                    Text("SUPPRIMER")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirming trims newTitle. A blank or whitespace-only title becomes "Livre du " followed by
    // today's date as dd/MM/yyyy, so onCreateBook never receives an empty string. The dialog
    // closes after the callback, and a dismissal closes it without creating anything.
    if (showCreateDialog) {
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        val title = newTitle.trim()
                        onCreateBook(
                            if (title.isEmpty()) "Livre du ${SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(Date())}"
                            else title
                        )
                        showCreateDialog = false
                    }
                ) {
                    Text("CRÉER")
                }
            },
            dismissButton = {
                Button(onClick = { showCreateDialog = false }, colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)) {
                    Text("ANNULER")
                }
            },
            title = {
                Text("Nouveau livre", fontWeight = FontWeight.Bold)
            },
            text = {
                OutlinedTextField(
                    value = newTitle,
                    onValueChange = { newTitle = it },
                    label = {
                        Text("Titre du livre")
                    },
                    singleLine = true
                )
            }
        )
    }

    // The dialog uses the book captured when it was opened, even if the selection changes
    // meanwhile. If the trimmed title is empty, confirming skips onRenameBook but still closes the
    // dialog, so a blank rename is dropped.
    bookToRename?.let { book ->
        AlertDialog(
            onDismissRequest = { bookToRename = null },
            confirmButton = {
                Button(onClick = {
                    val title = renameTitle.trim()
                    if (title.isNotEmpty()) onRenameBook(book, title)
                    bookToRename = null
                }) {
                    Text("RENOMMER")
                }
            },
            dismissButton = {
                Button(onClick = { bookToRename = null }, colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)) {
                    Text("ANNULER")
                }
            },
            title = {
                Text("Renommer le livre", fontWeight = FontWeight.Bold)
            },
            text = {
                OutlinedTextField(
                    value = renameTitle,
                    onValueChange = { renameTitle = it },
                    label = {
                        Text("Nouveau titre")
                    },
                    singleLine = true
                )
            }
        )
    }

    // The title quotes the book's name. On confirm, onDeleteBook runs before the state is cleared,
    // and cancel or dismissal only clears it.
    bookToDelete?.let { book ->
        AlertDialog(
            onDismissRequest = { bookToDelete = null },
            title = { Text("Supprimer « ${book.title} » ?", color = Color.Red) },
            text = {
                Text("Le livre, ses photos et ses pages seront effacés.")
            },
            confirmButton = {
                Button(
                    onClick = {
                        onDeleteBook(book)
                        bookToDelete = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {
                    Text("SUPPRIMER")
                }
            },
            dismissButton = {
                Button(onClick = { bookToDelete = null }, colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)) {
                    Text("ANNULER")
                }
            }
        )
    }
    } }
}
