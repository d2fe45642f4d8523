package org.belvinex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import org.belvinex.db.PageEntity

/**
 * The reset is flagged as done and the page selection cleared, so no page stays selected after a
 * reset.
 */
fun onReset(resetDone: MutableState<Boolean>, selectedPageNum: MutableState<Int?>) {
    resetDone.value = true
    selectedPageNum.value = null
}

fun readText(text: MutableState<String>): String = text.value

private fun valider(
    pageNum: Int?,
    invalidConfirmDone: Boolean,
    onValidate: (PageEntity, Int) -> Unit,
    page: PageEntity,
    invalidConfirmDone1: MutableState<Boolean>
) {
    // Validation runs only when a page number was given and invalidConfirmDone is false; once it
    // runs, invalidConfirmDone1 is reset to false. With a null number nothing happens and the
    // state is left as is.
    if (pageNum != null && !invalidConfirmDone) {
        onValidate(page, pageNum)
        invalidConfirmDone1.value = false
    }
}

// Keeps only the digits of the input, at most five of them.
private fun digitsOnly(text: MutableState<String>, it: String) {
    text.value = it.filter { c -> c.isDigit() }.take(5)
}

private fun KeyboardActionScope.submitOnKeyboardAction(
    pageNum: Int?,
    invalidConfirmDone: Boolean,
    onValidate: (PageEntity, Int) -> Unit,
    page: PageEntity,
    invalidConfirmDone1: MutableState<Boolean>
) {
    valider(pageNum, invalidConfirmDone, onValidate, page, invalidConfirmDone1)
}

private fun submitOnClick(
    pageNum: Int?,
    invalidConfirmDone: Boolean,
    onValidate: (PageEntity, Int) -> Unit,
    page: PageEntity,
    invalidConfirmDone1: MutableState<Boolean>
) {
    valider(pageNum, invalidConfirmDone, onValidate, page, invalidConfirmDone1)
}

private fun dismissInvalid(invalidConfirmDone1: MutableState<Boolean>) {
    invalidConfirmDone1.value = false
}

private fun invoke(onChange: (List<PageEntity>) -> Unit, pages: List<PageEntity>) {
    onChange(pages)
}

@Composable
private fun RowScope.validateButtonContent(pages: List<PageEntity>) {
    // The plural label appears only for two or more pages; an empty list gets the singular label.
    Text(
        if (pages.size > 1) "\u2713 PAGES CORRECTES" else "\u2713 PAGE CORRECTE",
        fontWeight = FontWeight.Bold
    )
}

private fun readFlag(showDialog: MutableState<Boolean>): Boolean = showDialog.value

private fun writeFlag(showDialog: MutableState<Boolean>, value: Boolean) {
    showDialog.value = value
}

private fun openDialog(showDialog: MutableState<Boolean>) {
    writeFlag(showDialog, true)
}

private fun closeDialog(showDialog: MutableState<Boolean>) {
    writeFlag(showDialog, false)
}

fun selectCliche(onSelect: (Cliche) -> Unit, p: Cliche) {
    onSelect(p)
}

private fun selectAndReturn(
    onSelect: (Cliche) -> Unit,
    p: Cliche,
    selectedCliche: MutableState<Cliche?>,
    showList: MutableState<Boolean>
) {
    onSelect(p)
    // The selection callback runs before the view goes back to the list.
    retourListe(selectedCliche, showList)
}

// Sort key: true when no page of the cliche carries a confirmed or detected number.
private fun hasNoPageNums(cl: Cliche): Boolean =
    cl.pages.all { (it.confirmedPageNum ?: it.detectedPageNum) == null }

// Sort key: lowest confirmed or detected page number, 0 when there is none.
private fun firstPageNum(cl: Cliche): Int =
    cl.pages.mapNotNull { it.confirmedPageNum ?: it.detectedPageNum }.minOrNull() ?: 0

private fun captureTime(cl: Cliche): Long = cl.capture.timestamp

private fun LazyGridScope.clichesGrid(
    cliches: List<Cliche>,
    itemContent: @Composable LazyGridItemScope.(index: Int, cliche: Cliche) -> Unit
) {
    // Grid items are keyed by capture id, so each item keeps its state when the list is re-sorted.
    // Compose lazy layouts reject duplicate keys, so two cliches with the same capture id cannot
    // be shown together.
    itemsIndexed(cliches, key = { _, it -> it.capture.id }, itemContent = itemContent)
}
