package org.belvinex

import androidx.activity.ComponentActivity
import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.belvinex.db.BookEntity

class MainActivity : ComponentActivity() {

    private class DemandeBornes(val livreId: Int, val pourCapture: Boolean)

    /*
     * Content of the page-range dialogue for a book: the two page fields,
     * a warning line when the last page comes before the first, and the
     * action buttons.
     */
    @Composable
    private fun dialogueBornes(
        entity: BookEntity,
        lastPage: Int?,
        firstPage: Int?,
        firstPageState: MutableState<String>,
        fieldStyle: TextStyle,
        firstPageKeyboardOptions: KeyboardOptions,
        lastPageState: MutableState<String>,
        lastPageKeyboardOptions: KeyboardOptions,
        keyboardActions: KeyboardActions,
        activity: MainActivity,
        bornes: DemandeBornes,
        confirmEnabled: Boolean,
    ) {
        /**
         * verticalScroll keeps the buttons reachable when the warning line or the keyboard leaves
         * too little height.
         */
        Column(
            modifier = Modifier.Companion
                .fillMaxWidth(0.92f)
                .background(Color.Companion.Black)
                .border(width = 2.dp, color = Color.Companion.White)
                .padding(all = 12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One line with an ellipsis keeps a long title from pushing the fields down.
            Text(
                "PAGES DU LIVRE  « ${entity.title} »",
                color = Telecommande.JAUNE,
                fontSize = 20.sp,
                fontWeight = FontWeight.Companion.Bold,
                overflow = TextOverflow.Companion.Ellipsis,
                maxLines = 1
            )
            Text(
                "Numéros imprimés : première page du texte, dernière page si vous la connaissez.",
                color = Color(0xFFD6D6D6),
                fontSize = 14.sp
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Companion.Top
            ) {
                OutlinedTextField(
                    value = firstPageText(firstPageState),
                    onValueChange = { setFirstPageText(firstPageState, it) },
                    modifier = Modifier.Companion.weight(1f),
                    textStyle = fieldStyle,
                    label = {},
                    keyboardOptions = firstPageKeyboardOptions,
                    singleLine = true,
                )
                // Only the last-page field receives keyboardActions, so the keyboard action fires
                // from the second field and not the first.
                OutlinedTextField(
                    value = lastPageText(lastPageState),
                    onValueChange = { setLastPageText(lastPageState, it) },
                    modifier = Modifier.Companion.weight(1f),
                    textStyle = fieldStyle,
                    label = {},
                    keyboardOptions = lastPageKeyboardOptions,
                    keyboardActions = keyboardActions,
                    singleLine = true
                )
            }
            // The warning shows only when both numbers are present and the last is strictly
            // smaller, so equal pages (a one-page text) pass and an empty or unparsed field never
            // warns.
            if ((lastPage != null && firstPage != null) && lastPage < firstPage) {
                Text("La dernière page doit suivre la première.", color = Color(0xFFFF8C00), fontSize = 14.sp)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Companion.Top
            ) {
                // All buttons share this modifier, so each takes an equal share of the row's
                // width, whether the row holds two or three, and stays at least 52 dp tall.
                val modifier = Modifier.Companion.weight(1f).heightIn(min = 52.dp)
                // The dialogue does not block confirming an inverted range itself; the caller
                // decides through confirmEnabled. The click passes the parsed firstPage and
                // lastPage, not the raw field text.
                Button(
                    onClick = {
                        confirmBornes(
                            activity,
                            entity,
                            firstPage,
                            lastPage,
                            bornes
                        )
                    },
                    modifier = modifier,
                    enabled = confirmEnabled,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Telecommande.VERT,
                        contentColor = Color.Companion.White
                    ),
                    content = {
                        confirmButtonContent(bornes)
                    }
                )
                // In a capture request the second button is the capture action; otherwise that
                // slot holds the folio button, or nothing.
                if (bornes.pourCapture) {
                    Button(
                        onClick = { onCaptureButtonClick(activity) },
                        modifier = modifier,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Companion.White,
                            contentColor = Color.Companion.Black
                        ),
                        content = {}
                    )
                } else {
                    // The folio button appears only when the book already has a premierFolio, so
                    // outside capture the row can hold just two buttons.
                    if (entity.premierFolio != null) {
                        Button(
                            onClick = {
                                onFolioButtonClick(
                                    activity,
                                    entity
                                )
                            },
                            modifier = modifier,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Telecommande.GRIS,
                                contentColor = Color.Companion.White
                            ),
                            content = {}
                        )
                    }
                }
                // This button appears in every mode, unlike the middle one.
                Button(
                    onClick = { onDarkGrayButtonClick(activity) },
                    modifier = modifier,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Companion.DarkGray
                    ),
                    content = {}
                )
            }
        }
    }
}
