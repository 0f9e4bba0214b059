package com.brarevex.app.net

/** The assistant's end-of-turn answer, plus what it was thinking. */
data class ChatReply(
    val text: String,
    /** The model's extended thinking, when the turn had any (null otherwise). */
    val thinking: String? = null,
)
