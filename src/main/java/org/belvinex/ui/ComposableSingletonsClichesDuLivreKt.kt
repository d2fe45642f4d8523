/*
 * Holds fixed composable lambdas that each draw one Text with a French label, for use as content
 * slots on the book captures screen. Most have a RowScope receiver, so they fit a Row-content slot
 * such as a button's. One has no receiver, and the last has an AnimatedVisibilityScope receiver,
 * so it can only be called inside an AnimatedVisibility content block. Because they are vals in an
 * object, each lambda is built once and the same instance is reused on every use, with no state.
 */
package org.belvinex.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable contents (button labels, hints) of the book captures screen.
internal object `ComposableSingletons$ClichesDuLivreKt` {

	internal val `lambda$_4588516`: @Composable RowScope.() -> Unit = {
		Text("ACCUEIL", fontWeight = FontWeight.Bold)
	}

	internal val `lambda$_1497207414`: @Composable RowScope.() -> Unit = {
		Text("\u25c0 LISTE DES CLICH\u00c9S", fontWeight = FontWeight.Bold)
	}

	/**
	 * Shows a single glyph at 24.sp instead of a word, so the enclosing slot gets an icon-sized
	 * label.
	 */
	internal val `lambda$_1471731532`: @Composable RowScope.() -> Unit = {
		Text("\ud83d\udc41", fontSize = 24.sp)
	}

	/**
	 * Has the same content as a later OK lambda, but the two are separate objects, so changing one
	 * label leaves the other unchanged.
	 */
	internal val `lambda$285425698`: @Composable RowScope.() -> Unit = {
		Text("OK", fontWeight = FontWeight.Bold)
	}

	internal val `lambda$1517899737`: @Composable RowScope.() -> Unit = {
		Text("ANNULER")
	}

	/**
	 * Centre alignment only shows when this long label wraps onto several lines inside its width.
	 */
	internal val `lambda$1401450101`: @Composable RowScope.() -> Unit = {
		Text(
			"+ NUM\u00c9ROTER LA PAGE BLANCHE D'EN FACE",
			fontSize = 15.sp,
			fontWeight = FontWeight.Bold,
			textAlign = TextAlign.Center
		)
	}

	/**
	 * Has no RowScope receiver, so it cannot fill the Row-content slots used by the other labels.
	 */
	internal val `lambda$_1316548126`: @Composable () -> Unit = {
		Text("N\u00b0 de la page blanche")
	}

	internal val `lambda$_2052884760`: @Composable RowScope.() -> Unit = {
		Text("OK", fontWeight = FontWeight.Bold)
	}

	internal val `lambda$1026650449`: @Composable RowScope.() -> Unit = {
		Text("ANNULER")
	}

	internal val `lambda$_549288136`: @Composable RowScope.() -> Unit = {
		Text(
			"\ud83d\udcf7 RECAPTURER CE CLICH\u00c9",
			fontWeight = FontWeight.Bold,
			textAlign = TextAlign.Center
		)
	}

	internal val `lambda$_1262933929`: @Composable RowScope.() -> Unit = {
		Text(
			"\ud83d\uddd1 SUPPRIMER CE CLICH\u00c9",
			fontWeight = FontWeight.Bold,
			textAlign = TextAlign.Center
		)
	}

	/**
	 * The confirmation is bold, while the matching NON label stays at normal weight.
	 */
	internal val `lambda$_475467858`: @Composable RowScope.() -> Unit = {
		Text("OUI, SUPPRIMER", fontWeight = FontWeight.Bold)
	}

	internal val `lambda$559045939`: @Composable RowScope.() -> Unit = {
		Text(
			"\ud83d\udcf7 RECAPTURER PLUT\u00d4T",
			fontWeight = FontWeight.Bold,
			textAlign = TextAlign.Center
		)
	}

	internal val `lambda$297894615`: @Composable RowScope.() -> Unit = {
		Text("NON")
	}

	// Zoom/pan usage hint shown over the enlarged capture
	internal val `lambda$_228790780`: @Composable AnimatedVisibilityScope.() -> Unit = {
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
}
