package com.brarevex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

/** Tap target with the theme's default press indication. */
internal fun Modifier.pressable(onClick: () -> Unit): Modifier = clickable(onClick = onClick)
