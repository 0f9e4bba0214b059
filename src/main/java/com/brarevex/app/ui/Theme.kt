/*
 * Builds one dark, monospace Material3 theme from MatrixPalette colors and wraps the given content
 * in it. The color scheme maps Material color roles onto MatrixPalette values. The typography sets
 * font family, size, line height and weight for four text styles and leaves the other styles at
 * Material defaults. BrareVexTheme passes both to MaterialTheme and ignores darkTheme, so the look
 * does not change with the system night mode.
 */
package com.brarevex.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Text colors are left unset so they come from the color scheme.
private val MatrixTypography: Typography = run {
    // FontFamily.Monospace is the platform's generic monospace family, not a font file bundled
    // with the app.
    val mono = FontFamily.Monospace
    Typography(
        bodyLarge   = TextStyle(fontFamily = mono, fontSize = 15.sp, lineHeight = 22.sp),
        bodyMedium  = TextStyle(fontFamily = mono, fontSize = 14.sp, lineHeight = 20.sp),
        labelLarge  = TextStyle(fontFamily = mono, fontSize = 14.sp, fontWeight = FontWeight.Bold),
        titleMedium = TextStyle(fontFamily = mono, fontSize = 16.sp, fontWeight = FontWeight.Bold),
    )
}

/**
 * Roles not passed here, such as tertiary, keep darkColorScheme's built-in dark defaults.
 */
private fun matrixColorScheme() = darkColorScheme(
    primary              = MatrixPalette.accent,
    onPrimary            = MatrixPalette.bg,
    primaryContainer     = MatrixPalette.surface,
    onPrimaryContainer   = MatrixPalette.text,
    secondary            = MatrixPalette.accentDim,
    background           = MatrixPalette.bg,
    onBackground         = MatrixPalette.text,
    surface              = MatrixPalette.surface,
    onSurface            = MatrixPalette.text,
    surfaceVariant       = MatrixPalette.surface,
    onSurfaceVariant     = MatrixPalette.muted,
    error                = MatrixPalette.error,
    onError              = MatrixPalette.bg,
    outline              = MatrixPalette.muted,
)

/**
 * App-wide Material3 theme wrapper.  Always renders matrix-dark regardless of the
 * system night-mode flag.
 */
@Composable
fun BrareVexTheme(
    // `darkTheme` is not used.
    @Suppress("UNUSED_PARAMETER") darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // matrixColorScheme is called here on each recomposition, so a new scheme object is built
    // every time.
    MaterialTheme(
        colorScheme = matrixColorScheme(),
        typography  = MatrixTypography,
        content     = content,
    )
}
