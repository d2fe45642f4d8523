/*
 * Three composable lambdas for the button strip, each run inside a RowScope, such as a button's
 * content slot, to draw one bold Text glyph: the menu glyph at 26 sp, minus and plus at 48 sp.
 */
package org.belvinex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Contenus des boutons-icônes de la bande : menu, moins, plus. */
internal val iconeMenu: @Composable RowScope.() -> Unit = @Composable { Text("☰", fontSize = 26.sp, fontWeight = FontWeight.Bold) }

/**
 * The glyph is the Unicode minus sign, not a hyphen.
 */
internal val iconeMoins: @Composable RowScope.() -> Unit = @Composable { Text("−", fontSize = 48.sp, fontWeight = FontWeight.Bold) }

/**
 * Uses the same 48 sp bold style as the minus icon, so the two glyphs render at the same size.
 */
internal val iconePlus: @Composable RowScope.() -> Unit = @Composable { Text("+", fontSize = 48.sp, fontWeight = FontWeight.Bold) }
