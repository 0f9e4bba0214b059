package com.brarevex.app.ui

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the submitted format.
 */
@Serializable
internal data class FeedbackBody(
    val name: String,
    val contact: String,
    val message: String,
    val lang: String,
    val page: String,
    // Optional; an empty string when not set.
    val hp: String = "",
)
