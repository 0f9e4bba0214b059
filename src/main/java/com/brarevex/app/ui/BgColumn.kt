package com.brarevex.app.ui

import kotlin.random.Random

/**
 * One column of the background rain; BgRainState mutates it in place. Same fields as the splash
 * rain's Column.
 */
internal class BgColumn {
    var active = false
    var cool = 0
    var head = -1   // above the top row, so an unused column draws nothing
    var len = 0
    var speed = 0.45f + Random.nextFloat() * 0.55f
    val seed = Random.nextInt()
}
