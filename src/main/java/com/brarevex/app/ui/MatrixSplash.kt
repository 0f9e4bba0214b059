package com.brarevex.app.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.brarevex.app.R

private const val SPLASH_GLYPHS = "アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホ0123456789"

/** How long the splash plays before it reports done. */
private const val SPLASH_MS = 1800L

/**
 * Boot splash: the rain of [RainState] with the app name in the middle. Calls [onDone] once,
 * after [SPLASH_MS] or on a tap, whichever comes first.
 */
@Composable
fun MatrixSplash(onDone: () -> Unit) {
    var t by remember { mutableLongStateOf(0L) }
    val state = remember { RainState() }
    var done by remember { mutableStateOf(false) }
    val currentOnDone by rememberUpdatedState(onDone)
    val finish = {
        if (!done) {
            done = true
            currentOnDone()
        }
    }
    // One write of t per frame; the Canvas reads t, so each write redraws it.
    LaunchedEffect(Unit) {
        val start = withFrameMillis { it }
        while (t < SPLASH_MS) {
            t = withFrameMillis { it } - start
        }
        finish()
    }

    Box(
        Modifier.fillMaxSize().background(MatrixPalette.bg).pressable(onClick = finish),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            state.tick(t, size.width, size.height)
            drawRain(this, state, t)
        }
        Text(
            stringResource(R.string.app_name),
            color = MatrixPalette.accent,
            style = MaterialTheme.typography.titleMedium,
            fontSize = 28.sp,
        )
    }
}

/** Same drawing as drawBgRain, at full strength: head bright, then body, mid and tail. */
private fun drawRain(scope: DrawScope, state: RainState, t: Long) {
    if (state.columns.isEmpty()) return
    val paint = Paint().apply {
        textSize = state.fontPx
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        isAntiAlias = true
    }
    val canvas = scope.drawContext.canvas.nativeCanvas
    val cellW = state.cellW
    val cellH = state.cellH
    val xStart = (cellW - paint.measureText("ｱ")) / 2f
    val n = SPLASH_GLYPHS.length

    for ((ci, col) in state.columns.withIndex()) {
        if (!col.active) continue
        val cx = ci * cellW + xStart
        for (i in 0..col.len) {
            val y = col.head - i
            if (y < 0 || y >= state.rows) continue
            val color = when {
                i <= 1 -> MatrixPalette.rainHead
                i < col.len * 0.20f -> MatrixPalette.rainBody
                i < col.len * 0.55f -> MatrixPalette.rainBody.copy(alpha = 0.65f)
                else -> MatrixPalette.rainTail
            }
            paint.color = color.toArgb()
            paint.isFakeBoldText = i <= 1
            // The head glyph flickers over time; the rest are fixed per column and row.
            val idx = if (i == 0) (col.seed xor col.head xor (t / 90L).toInt()).and(Int.MAX_VALUE) % n
                      else (col.seed * 31 + y * 17).and(Int.MAX_VALUE) % n
            canvas.drawText(SPLASH_GLYPHS[idx].toString(), cx, (y + 1) * cellH - cellH * 0.18f, paint)
        }
    }
}
