/*
 * Renders one row of a lazy book list as a clickable rounded surface with action buttons, taking
 * the book from items at the index the lazy list passes in. Tapping the surface hands the book to
 * onSelectBook. The buttons do not act themselves: they write the book into the shared
 * pending-rename or pending-delete state holders, and whatever code reads those states does the
 * follow-up work. The cover button appears only when bande is true.
 */
package org.belvinex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat

import org.belvinex.db.BookEntity

class BookLibraryItemContent(
    private val items: List<BookEntity>,
    private val activeBookId: Int?,
    private val onSelectBook: (BookEntity) -> Unit,
    private val bande: Boolean,
    private val onCouverture: ((BookEntity) -> Unit)?,
    private val dateFormat: SimpleDateFormat,
    private val renameTextState: MutableState<String>,
    private val bookPendingRenameState: MutableState<BookEntity?>,
    private val bookPendingDeleteState: MutableState<BookEntity?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be below items.size, or this lookup throws.
        val book = items[index]
        // Only the row whose id equals activeBookId gets the dark green tint; every other row gets
        // the translucent grey.
        val selected = (book.id == activeBookId)
        val tint = if (selected) {
            Color(0xFF1B3B1B)
        } else {
            Color.DarkGray.copy(alpha = 0.35f)
        }
        val mod = Modifier.fillMaxWidth().clickable {
            onSelectBook.invoke(book)
        }
        val shape = RoundedCornerShape(10.dp)
        Surface(
            modifier = mod,
            shape = shape,
            color = tint
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When bande is true but onCouverture is null, the button still shows, but the
                // safe call makes its click do nothing.
                if (bande) {
                    TextButton(onClick = { onCouverture?.invoke(book) }) {
                        Text("Couverture")
                    }
                }
                // The text is cleared before the pending book is set, so the rename input starts
                // empty rather than keeping text from an earlier rename.
                TextButton(onClick = {
                    renameTextState.value = ""
                    bookPendingRenameState.value = book
                }) {
                    Text("Renommer")
                }
                // This only marks the book; deleting it is left to the code that reads
                // bookPendingDeleteState.
                TextButton(onClick = { bookPendingDeleteState.value = book }) {
                    Text("Supprimer")
                }
            }
        }
    }
}
