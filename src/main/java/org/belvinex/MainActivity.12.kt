package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belvinex.camera.CaptureEngine
import org.belvinex.db.BookEntity
import org.belvinex.ecran.ServeurEcran

// This part of the MainActivity class deals with switching, creating, renaming
// and deleting books, the shared camera values and the name dialog.
// The other parts hold the remaining members.
// Members of this class used here and declared in other parts:
//   private fun setLibraryMode(z: Boolean)
//   private fun montrerAvisLite(m: String)
//   fun setCurrentPageIdx(i: Int)
//   fun setPagesList(list: List<PageEntity>)
//   var activeBook: BookEntity?
//   private var books: List<BookEntity>
class MainActivity : ComponentActivity() {

    private var sharedZoom by mutableFloatStateOf(0f)
    private var sharedFocus by mutableFloatStateOf(0f)
    private var sharedExpo by mutableIntStateOf(0)
    private var sharedFocusLocked by mutableStateOf(false)
    private var dialogueNom by mutableStateOf(false)

    var captureEngine: CaptureEngine? = null
    private var serveurEcran: ServeurEcran? = null

    @Composable
    private fun DialogueNom() {
        // Edits stay local until saved; the field starts from the stored name.
        var nomTelephone by remember { mutableStateOf(Reglages.nomTelephone) }

        // Saves the phone name and announces it again, ignoring a blank name.
        fun enregistrer() {
            // A blank name keeps the dialog open and stores nothing.
            if (nomTelephone.isBlank()) {
                return
            }
            Reglages.nomTelephone = nomTelephone
            serveurEcran?.reannoncer()
            dialogueNom = false
        }

        val styleGrand = TextStyle(color = Color.White, fontSize = 24.sp)
        // Dismissing closes the dialog without saving.
        Dialog(onDismissRequest = { dialogueNom = false }) {
            BasicTextField(
                value = nomTelephone,
                onValueChange = { nomTelephone = it },
                textStyle = styleGrand,
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { enregistrer() })
            )
        }
    }

    private fun switchToBook(book: BookEntity, apres: (() -> Unit)? = null) {
        lifecycleScope.launch {
            // The id is read before the IO update so it still names the book that was active when
            // the switch began.
            val previousBookId = activeBook?.id
            withContext(Dispatchers.IO) {
                switchToBookUpdate(previousBookId, this@MainActivity, book)
            }
            val refreshedBooks = withContext(Dispatchers.IO) {
                refreshBooks(this@MainActivity)
            }
            val pages = withContext(Dispatchers.IO) {
                loadBookPages(this@MainActivity, book)
            }
            this@MainActivity.books = refreshedBooks
            // If the switched-to book is missing from the refreshed list, the passed object is
            // kept so activeBook never becomes null here.
            activeBook = refreshedBooks.find { it.id == book.id } ?: book
            setPagesList(pages)
            // New captures are tagged with the switched book's id from here on.
            captureEngine?.bookId = book.id
            setCurrentPageIdx(0)
            setLibraryMode(false)
            // The callback runs only after the list, active book, pages and mode are all set.
            apres?.invoke()
        }
    }

    private fun createBook(title: String, apres: (() -> Unit)? = null) {
        // The limit is checked against the current count before anything is written, so a refused
        // book leaves the database untouched.
        if (!Lite.livrePossible(books.size)) {
            montrerAvisLite(Lite.MESSAGE_LIVRES)
            return
        }

        lifecycleScope.launch {
            // This is null when there are no books yet.
            val previous = books.firstOrNull()
            val newBook = withContext(Dispatchers.IO) {
                createNewBook(this@MainActivity, title, previous)
            }
            switchToBook(newBook, apres)
        }
    }

    private fun renameBook(book: BookEntity, newTitle: String) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                renameBookTitle(this@MainActivity, book, newTitle)
            }
            val refreshedBooks = withContext(Dispatchers.IO) {
                refreshBooks(this@MainActivity)
            }
            this@MainActivity.books = refreshedBooks
            // Only the active book's reference is replaced, which keeps the shown title in step
            // with the rename.
            if (activeBook?.id == book.id) {
                activeBook = refreshedBooks.find { it.id == book.id }
            }
        }
    }

    private fun deleteBook(book: BookEntity) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                deleteBookRecord(this@MainActivity, book)
            }
            val refreshedBooks = withContext(Dispatchers.IO) {
                refreshBooks(this@MainActivity)
            }
            this@MainActivity.books = refreshedBooks
            // Deleting the active book switches to the first remaining book, or creates one titled
            // with today's date (dd/MM/yyyy) when none remain.
            if (activeBook?.id == book.id) {
                val next = refreshedBooks.firstOrNull()
                if (next != null) {
                    switchToBook(next)
                } else {
                    createBook("Livre du ${SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(Date())}")
                }
            }
        }
    }
}
