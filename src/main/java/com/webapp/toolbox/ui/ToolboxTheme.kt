package com.webapp.toolbox.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garvidex.plugin.framework.ui.GarvidexAccent
import com.garvidex.plugin.framework.ui.GarvidexAccentDark
import com.garvidex.plugin.framework.ui.GarvidexMaterialTheme
import com.garvidex.plugin.framework.ui.GarvidexTypography

/**
 * Toolbox theme: a thin shim over the shared
 * garvidex-plugin-framework theme.
 */
val ToolboxPurple: Color = GarvidexAccent

/**
 * Holds the same value as GarvidexAccentDark, with no local override.
 */
val ToolboxPurpleDark: Color = GarvidexAccentDark

val ToolboxTypography: Typography = GarvidexTypography

/**
 * Defaults to the system dark-mode setting; the flag and content pass unchanged to
 * GarvidexMaterialTheme.
 */
@Composable
fun ToolboxTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) = GarvidexMaterialTheme(darkTheme = darkTheme, content = content)
