package com.brarevex.app.ui

import com.brarevex.app.data.Provider
import com.brarevex.app.net.ChatTurn

/** One independent chat slot: a Provider + model with its own transcript (Messages) and the API context
 *  it has sent ([history]). */
data class ChatSlot(
    val provider: Provider,
    val model: String,
    val messages: List<Message> = emptyList(),
    val history: List<ChatTurn> = emptyList(),
    val sending: Boolean = false
) {
    /**
     * Slots with the same provider and model share an id, so lookups by id find the first one.
     */
    val id: String get() = "${provider.name}:$model"
    val label: String get() = provider.modelLabel(model)
}
