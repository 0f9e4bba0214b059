package com.brarevex.app.ui

import kotlin.random.Random

/**
 * One column of the rain; RainState (splash) and BgRainState (background) mutate it in place.
 * Inactive columns wait [cool] ticks before they may spawn a trail of [len] glyphs whose lowest
 * row is [head].
 */
internal class Column {
    var active = false
    var cool = 0
    var head = -1   // above the top row, so an unused column draws nothing
    var len = 0
    var speed = 0.45f + Random.nextFloat() * 0.55f
    val seed = Random.nextInt()
}

/** The background rain's name for the same column. */
internal typealias BgColumn = Column
