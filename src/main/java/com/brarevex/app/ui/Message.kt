/*
 * One chat entry with its kind and text; isPending defaults to false.
 */
package com.brarevex.app.ui

data class Message(
    val type: MessageType,
    val text: String,
    val isPending: Boolean = false
)
