/*
 * Declares a file-private enum with three constants: USER, AGENT and THINKING.
 */
package com.brarevex.app.ui

/**
 * Top-level private, so only code in this file can reference it.
 */
private enum class EntryType { USER, AGENT, THINKING }
