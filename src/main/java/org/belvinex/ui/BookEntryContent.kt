/*
 * Draws one book row: a cover thumbnail in a fixed box, a text column with the title, an optional
 * completion and page-range line and the last-opened date, then up to three icon buttons. The
 * buttons change nothing here themselves. They either pass the book to onCouverture or write it
 * into the caller's MutableState holders, and the caller reacts to those holders to start renaming
 * or deleting. The rename button also fills renameText with the current title.
 */
package org.belvinex.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.collections.listOfNotNull

import org.belvinex.db.BookEntity

/**
 * The two pending-book holders and renameText are owned by the caller and shared with it; this
 * class only writes to them, through the click objects.
 */
internal class BookEntryContent(
    private val bande: Boolean,
    private val onCouverture: (BookEntity) -> Unit,
    private val book: BookEntity,
    private val isActive: Boolean,
    private val dateFormat: SimpleDateFormat,
    private val renameText: MutableState<String>,
    private val bookPendingRename: MutableState<BookEntity?>,
    private val bookPendingDelete: MutableState<BookEntity?>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Vignette couverture à gauche
            Box(
                modifier = Modifier.size(52.dp, 72.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The thumbnail fills the fixed 52×72 dp box whatever the cover's own proportions.
                VignetteCouverture(book.couverturePath, Modifier.fillMaxSize(), 160)
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all the width left over, which keeps the buttons
            // against the right edge.
            Column(modifier = Modifier.weight(1f)) {
                val prefix = if (!isActive) {
                    ""
                } else {
                    "▶ "
                }
                Text(
                    text = "$prefix${book.title}",
                    color = if (!isActive) Color.White else Color.Yellow,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // listOfNotNull drops absent parts. A finished book with premierFolio 12 and no
                // dernierFolio gives "✓ Terminé · pages 12 à ?". With no premierFolio, the page
                // part is dropped even when dernierFolio is set.
                val pageText = listOfNotNull(
                    if (!book.termine) null else "✓ Terminé",
                    book.premierFolio?.let { "pages " + it + " à " + (book.dernierFolio ?: "?") },
                )
                // When the book is unfinished and has no premierFolio, the list is empty and this
                // line is skipped entirely.
                if (!pageText.isEmpty()) {
                    // The whole line turns green once the book is finished, including the page
                    // range.
                    Text(
                        text = pageText.joinToString(" · "),
                        color = if (book.termine) Color.Green else Color(0xFFD6D6D6),
                        fontSize = 14.sp,
                    )
                }
                // lastOpenedAt goes through Date(long), so it is read as epoch milliseconds.
                Text(
                    text = "Dernière ouverture : " + dateFormat.format(Date(book.lastOpenedAt)),
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }
            // When bande is true the row is read-only and all three buttons are left out.
            if (!bande) {
                // Remembering the handler keeps the same object across recompositions until the
                // callback or the book changes.
                val argument = remember(onCouverture, book) {
                    OpenCouvertureClick(onCouverture, book)
                }
                IconButton(onClick = argument) {
                    Icon(Icons.Default.Image, contentDescription = null)
                }
            }
            if (!bande) {
                // The handler is rebuilt only when book changes.
                IconButton(onClick = remember(book) { RenameBookClick(book, renameText, bookPendingRename) }) {
                    Icon(Icons.Default.Edit, contentDescription = null)
                }
            }
            if (!bande) {
                IconButton(onClick = remember(book) { DeleteBookClick(book, bookPendingDelete) }) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
        }
    }
}
