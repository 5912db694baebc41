/*
 * Holds one chat message; unread defaults to false when omitted.
 */
package ru.veltero.app.core

data class ChatMessage(
    val id: String,
    val mine: Boolean,
    val text: String,
    val at: Long,
    val unread: Boolean = false,
)
