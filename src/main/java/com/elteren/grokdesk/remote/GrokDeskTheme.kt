/*
 * Defines the app's dark Material 3 palette: public color constants for custom drawing and a color
 * scheme built partly from them, which ModeloadTheme applies to its content.
 */
package com.elteren.grokdesk.remote

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Public so composables can use these outside MaterialTheme roles.
 */
val AppBackground = Color(0xFF090A0D)
val PanelBackground = Color(0xFF111216)
val RaisedBackground = Color(0xFF191A1F)
val Hairline = Color(0xFF292B31)
val MutedText = Color(0xFF989BA4)
val SuccessGreen = Color(0xFF67D391)
val ModeloadLime = Color(0xFFD9FF63)

/**
 * Background, surface, surfaceVariant, onPrimary and outline reuse the constants above, so editing
 * one changes both direct uses and the scheme.
 */
private val colors: ColorScheme = darkColorScheme(
    primary = Color(0xFFF4F4F5),
    onPrimary = PanelBackground,
    primaryContainer = Color(0xFF303137),
    onPrimaryContainer = Color(0xFFF4F4F5),
    secondary = Color(0xFFB4B6BD),
    background = AppBackground,
    onBackground = Color(0xFFF0F0F2),
    surface = PanelBackground,
    onSurface = Color(0xFFF0F0F2),
    surfaceVariant = RaisedBackground,
    onSurfaceVariant = Color(0xFFC4C6CC),
    error = Color(0xFFFF8B83),
    outline = Hairline
)

@Composable
fun ModeloadTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
