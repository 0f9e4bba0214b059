package com.brarevex.app.ui

import com.brarevex.app.data.Attachment
import com.brarevex.app.data.Provider

data class ChatUiState(
    val chats: List<ChatSlot> = emptyList(),                 // open chats
    val currentId: String? = null,                           // open slot shown, if any
    val pendingLoginProvider: Provider? = null,              // non-null while the login screen shows for this provider
    val connectedProviders: Set<Provider> = emptySet(),      // providers logged in in this app
    val publicIp: String? = null,
    val country: String? = null,
    val pendingAttachments: List<Attachment> = emptyList()   // staged for the next send
) {
    /**
     * Null when currentId is null or matches no open chat.
     */
    val current: ChatSlot? get() = chats.find { it.id == currentId }
    /**
     * False when no chat is shown.
     */
    val sending: Boolean get() = current?.sending == true    // the open chat is waiting on a reply
}
