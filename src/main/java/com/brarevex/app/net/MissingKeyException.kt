package com.brarevex.app.net

/** Signals that no API key is set. */
object MissingKeyException : RuntimeException("API key not set")
