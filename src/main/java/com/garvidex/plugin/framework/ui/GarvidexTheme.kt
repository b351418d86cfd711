/*
 * Builds the Material 3 theme shared by the host and its plugins. Only primary and secondary are
 * set, both to one accent per mode, so every other colour role keeps the Material default for
 * light or dark.
 */
package com.garvidex.plugin.framework.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shared theme of the host and its plugins. */
val GarvidexAccent: Color = Color(0xFF5B4BC4)

val GarvidexAccentDark: Color = Color(0xFFB9B2E8)

val GarvidexTypography: Typography = Typography()

@Composable
fun GarvidexMaterialTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) {
            darkColorScheme(primary = GarvidexAccentDark, secondary = GarvidexAccentDark)
        } else {
            lightColorScheme(primary = GarvidexAccent, secondary = GarvidexAccent)
        },
        typography = GarvidexTypography,
        content = content
    )
}
