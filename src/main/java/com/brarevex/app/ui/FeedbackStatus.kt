/*
 * Sealed set of four submission states, where only Error carries data: its message text.
 */
package com.brarevex.app.ui

// Where a feedback submission stands.
internal sealed interface FeedbackStatus {
    data object Idle : FeedbackStatus
    data object Sending : FeedbackStatus
    data object Sent : FeedbackStatus
    data class Error(val text: String) : FeedbackStatus
}
