package com.brarevex.app.ui

import kotlin.random.Random

/**
 * Mutable simulation state shared between the animation clock (advances columns) and the draw pass (reads
 * them).
 */
internal class BgRainState {
    // Grid/state for the latest canvas size; rebuilt when the column or row count changes.
    private var sizeKey = 0L
    var cols = 0
    var rows = 0
    var cellW = 0f
    var cellH = 0f
    var fontPx = 0f
    val columns = ArrayList<BgColumn>()
    private var lastStepMs = 0L

    fun tick(elapsedMs: Long, w: Float, h: Float) {
        // Cell metrics derive from the canvas height: ~32 rows, so the rain reads the same density
        // everywhere. Clamped so extreme heights can't make the glyphs absurd.
        val newCellH = (h / 32f).coerceIn(20f, 64f)
        val newCellW = newCellH * 0.62f
        // Example: h = 640 gives cellH = 20 and cellW = 12.4, so w = 1000 gives 80 columns.
        val newCols = (w / newCellW).toInt().coerceAtLeast(1)
        val newRows = (h / newCellH).toInt().coerceAtLeast(1)
        // Packs cols into the high bits and rows into the low 20 bits, so either count changing
        // changes the key. Example: 80 cols, 32 rows gives (80 shl 20) or 32. Rows must stay below
        // 2^20.
        val key = (newCols.toLong() shl 20) or newRows.toLong()
        if (key != sizeKey) {
            sizeKey = key
            cols = newCols; rows = newRows
            cellW = newCellW; cellH = newCellH
            fontPx = newCellH * 0.85f
            // A resize discards every running stream, and all columns restart inactive.
            columns.clear()
            repeat(cols) { columns += BgColumn() }
        }
        // lastStepMs starts at 0, so the first step happens once elapsedMs reaches 60.
        if (elapsedMs - lastStepMs < 60) return          // advance the simulation ~16×/s
        lastStepMs = elapsedMs
        // Ambient ramp: ease in over ~3s so the screen never "pops into rain" on open; long streams
        // (~85% of the screen) keep it sparse and framed rather than a wall of glyphs.
        val ramp = (elapsedMs / 3000f).coerceAtMost(1f)
        // At 0 ms no column activates. At 1500 ms the chance is 0.09 per step.
        val activateP = 0.18f * ramp
        for (col in columns) {
            if (!col.active) {
                if (col.cool > 0) { col.cool--; continue }
                if (Random.nextFloat() < activateP) {
                    col.head = -Random.nextInt(0, 6)             // stagger starts above the visible area
                    // The upper bound is exclusive. maxOf keeps the range at 8 until 12 or wider
                    // on short screens.
                    col.len = Random.nextInt(8, maxOf(12, (rows * 0.85f).toInt()))
                    col.active = true
                }
            } else {
                if (Random.nextFloat() > col.speed) continue // slower columns skip some ticks
                col.head++
                if (col.head - col.len >= rows + 2) {        // whole stream has fallen off-screen
                    col.active = false
                    col.cool = Random.nextInt(2, 24)         // before another one may spawn
                    col.speed = 0.45f + Random.nextFloat() * 0.55f
                    col.len = Random.nextInt(8, maxOf(12, (rows * 0.85f).toInt()))
                }
            }
        }
    }
}
