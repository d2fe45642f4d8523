/*
 * Draws one grid cell for the capture at items[index] as a thumbnail and bold label inside a
 * rounded border. The border and text flag two states: the cell whose capture id equals suivant,
 * and a cell with any page id in douteuses. A tap stores this capture id in choisi, then passes
 * the id of the entry after index in l to onSuivant.
 */
package org.belvinex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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

@Composable
fun LazyGridItemScope.ClichesDuLivreItem(
    index: Int,
    items: List<Cliche>,
    suivant: Int?,
    onSuivant: (Int) -> Unit,
    l: List<Cliche>,
    douteuses: Set<Int>,
    choisi: MutableState<Int?>
) {
    val cliche = items[index]
    val douteuse = cliche.pages.any { it.id in douteuses }
    // Either flag thickens the border from 1 to 4 dp.
    val estSuivant = suivant == cliche.capture.id
    Column(
        modifier = Modifier
            .border(
                BorderStroke(
                    width = if (douteuse || estSuivant) 4.dp else 1.dp,
                    color = when {
                        // The when takes the first match, so the suivant yellow wins over the
                        // douteuse orange.
                        estSuivant -> Color(0xFFEBFF28)
                        douteuse -> Color(0xFFFF9800)
                        else -> Color.Gray
                    }
                ),
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(
                onClick = remember(onSuivant, l, index, cliche) {
                    {
                        // Keyed on onSuivant, l, index and cliche, so the lambda is rebuilt when
                        // any of them changes.
                        choisi.value = cliche.capture.id
                        // getOrNull makes a tap on the last entry of l call nothing.
                        l.getOrNull(index + 1)?.let { onSuivant(it.capture.id) }
                    }
                }
            )
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 320 is the pixel width handed to the thumbnail decoder.
        MiniatureCliche(cliche.image, 320, Modifier.fillMaxWidth().height(120.dp))
        Text(
            (if (estSuivant) "▶ " else "") + cliche.libelle,
            color = if (douteuse) Color(0xFFFF9800) else Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
