/*
 * Lists the five message kinds a Message can carry.
 */
package com.brarevex.app.ui

enum class MessageType { USER, AGENT, SYSTEM, ERROR, THINKING }
