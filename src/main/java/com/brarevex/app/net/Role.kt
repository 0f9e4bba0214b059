package com.brarevex.app.net

/** Who spoke a [ChatTurn]. */
enum class Role { USER, ASSISTANT }
