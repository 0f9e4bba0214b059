package com.brarevex.app.data

/** Price group of a provider; SettingsScreen lists the two groups apart. */
enum class Tier { FREE, PAID }
