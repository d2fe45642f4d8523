/*
 * Wraps any composable content in MaterialTheme with the single high-contrast dark colour scheme
 * defined below; that scheme is the one passed in every case.
 */
package org.belvinex.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Yellow, cyan and white accents on black, with black text on accent fills and yellow text on
 * black backgrounds and surfaces.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color.Yellow,
    onPrimary = Color.Black,
    secondary = Color.Cyan,
    onSecondary = Color.Black,
    tertiary = Color.White,
    onTertiary = Color.Black,
    background = Color.Black,
    onBackground = Color.Yellow,
    surface = Color.Black,
    onSurface = Color.Yellow
)

@Composable
fun LectureOCRTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}
