/*
 * Draws an animated falling-glyph backdrop on a full-size Canvas. A coroutine writes the elapsed
 * milliseconds into state about every 100 ms. The Canvas lambda reads that state, so each write
 * causes a redraw. Each redraw first advances the remembered BgRainState to that time and canvas
 * size, then paints its columns with palette colours and with glyphs picked by a hash.
 */
package com.brarevex.app.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.delay

private const val GLYPHS = "アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワン0123456789"

private const val BG_ALPHA = 0.18f

@Composable
fun MatrixBackground(modifier: Modifier = Modifier, alpha: Float = BG_ALPHA) {
    // Heartbeat for the glyph animation — bump every ~100ms regardless of frame rate.
    var t by remember { mutableLongStateOf(0L) }
    val state = remember { BgRainState() }
    // Keyed on Unit, the loop starts once and stops only when its coroutine is cancelled at delay,
    // as the composable leaves composition.
    LaunchedEffect(Unit) {
        val start = System.currentTimeMillis()
        while (true) {
            t = System.currentTimeMillis() - start
            delay(100L)
        }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        state.tick(t, size.width, size.height)
        drawBgRain(this, state, t, alpha)
    }
}

/** Glyph indices run from 0 to GLYPH_COUNT - 1, so every glyph of GLYPHS is used. */
private const val GLYPH_COUNT = GLYPHS.length

private fun getColorHead(): Color = MatrixPalette.rainHead
private fun getColorBright(): Color = MatrixPalette.rainHead
private fun getColorBody(): Color = MatrixPalette.rainBody
private fun getColorMid(): Color = MatrixPalette.rainBody.copy(alpha = 0.65f)
private fun getColorTail(): Color = MatrixPalette.rainTail


private fun drawBgRain(scope: DrawScope, state: BgRainState, t: Long, alpha: Float) {
    val cols = state.columns
    if (cols.isEmpty()) return

    // Monospace gives every glyph the same advance width, so the one measurement below centres
    // them all.
    val paint = Paint().apply {
        textSize = state.fontPx
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        isAntiAlias = true
    }
    val canvas = scope.drawContext.canvas.nativeCanvas

    val cellW = state.cellW
    val cellH = state.cellH
    val rows  = state.rows

    // Centre each glyph horizontally within its cell.
    val xStart = (cellW - paint.measureText("ｱ")) / 2f

    for ((ci, col) in cols.withIndex()) {
        val cx = ci * cellW + xStart
        // The range is inclusive, so len + 1 rows end at head with the trail above it; rows off
        // screen are skipped.
        for (i in 0..col.len) {
            val y = col.head - i
            if (y < 0 || y >= rows) continue

            // With len 20, i 0–1 use the head colour, 2–3 body, 4–10 mid and 11–20 tail. Every
            // tier's alpha then becomes rainAlpha × alpha, capped at 1, so the dark theme with the
            // default alpha draws at 1 × 0.18 = 0.18.
            val color = when {
                i == 0           -> getColorHead()
                i == 1           -> getColorBright()
                i < col.len*0.20f -> getColorBody()
                i < col.len*0.55f -> getColorMid()
                else             -> getColorTail()
            }.copy(alpha = (MatrixPalette.rainAlpha * alpha).coerceAtMost(1f))

            paint.color     = color.toArgb()
            paint.isFakeBoldText = i <= 1   // extra weight on lead glyphs

            // The head glyph changes over time; body glyphs come from a fixed
            // per-column seed×row hash. Both paths produce 0..(GLYPH_COUNT-1)
            // non-negative indices.
            val idx = if (i == 0) (col.seed xor col.head xor (t / 90L).toInt()).and(Int.MAX_VALUE) % GLYPH_COUNT
                      else        (col.seed*31 + y*17).and(Int.MAX_VALUE) % GLYPH_COUNT

            // The baseline sits 18% of a cell above the bottom of row y. The head glyph changes
            // each time t crosses a multiple of 90 ms, which is nearly every tick.
            canvas.drawText(GLYPHS[idx].toString(), cx, (y + 1) * cellH - cellH * 0.18f, paint)
        }
    }
}
