package com.brarevex.app.net

import com.brarevex.app.data.Attachment

/** A single conversational turn. */
data class ChatTurn(
    val role: Role,
    val content: String,
    val attachments: List<Attachment> = emptyList(),
)
