package com.brarevex.app.ui

import kotlin.math.max
import kotlin.random.Random

/**
 * Mutable rain simulation, mutated in place on each tick.
 *
 * ── Visual density ──────────────────────────────────────────────────────────
 * Columns recycle indefinitely: once a trail fully exits the bottom, it goes
 * dormant for a random delay and then respawns above the top (head starts at
 * negative y). A "warm-up" factor ramps the spawn probability from
 * 0 → 0.45/tick over 500 ms.
 */
internal class RainState {

    var cols  = 0
    var rows  = 0
    var cellW = 0f
    var cellH = 0f
    var fontPx = 0f

    val columns = ArrayList<Column>()

    private var sizeKey    = 0L
    private var lastStepMs = 0L

    fun tick(elapsedMs: Long, w: Float, h: Float) {
        // Cell height is one 32nd of the height, clamped to 20–64 px; e.g. h = 1280 gives 40 px
        // cells that are 24.8 px wide.
        val targetH = (h / 32f).coerceIn(20f, 64f)
        val targetW = targetH * 0.62f
        val newCols = max(1, (w / targetW).toInt())
        val newRows = max(1, (h / targetH).toInt())
        // Columns sit above the low 20 bits and rows inside them, so every realistic grid gets its
        // own key; e.g. 40×30 → (40 shl 20) or 30.
        val key = (newCols.toLong() shl 20) or newRows.toLong()
        if (key != sizeKey) {
            sizeKey = key
            cols  = newCols
            rows  = newRows
            cellW = targetW
            cellH = targetH
            fontPx = targetH * 0.85f
            // A resize drops every trail, so the rain restarts from dormant columns.
            columns.clear()
            repeat(cols) { columns.add(Column()) }
        }

        // Advance the simulation at most once every 60 ms.
        if (elapsedMs - lastStepMs < 60L) return
        // lastStepMs starts at 0, so the first step waits until elapsedMs reaches 60.
        lastStepMs = elapsedMs

        // Warm-up: 500 ms to reach full activation rate.
        val warmUp = (elapsedMs / 500f).coerceAtMost(1f)
        val activationP = 0.45f * warmUp

        columns.forEach { col ->
            when {
                !col.active -> {
                    if (col.cool > 0) { col.cool--; return@forEach }
                    if (Random.nextFloat() < activationP) {
                        col.head   = -Random.nextInt(0, 6)   // start 0–5 rows above screen
                        // The upper bound is exclusive and at least 12, so length is 8–11 on short
                        // screens; rows = 30 gives 8–24.
                        col.len    = Random.nextInt(8, max(12, (rows * 0.85f).toInt()))
                        col.active = true
                    }
                }
                // speed is the chance of advancing on a tick, so 1.0 moves every step and 0.45
                // less than half of them.
                Random.nextFloat() > col.speed -> Unit   // column idle this tick
                else -> {
                    col.head++
                    if (col.head - col.len >= rows + 2) {
                        col.active = false
                        col.cool   = Random.nextInt(2, 24)
                        col.speed  = 0.45f + Random.nextFloat() * 0.55f
                        col.len    = Random.nextInt(8, max(12, (rows * 0.85f).toInt()))
                    }
                }
            }
        }
    }
}
