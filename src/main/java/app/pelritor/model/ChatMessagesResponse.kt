/*
 * Wraps a list of ChatMessageDto records in one object.
 */
package app.pelritor.model

data class ChatMessagesResponse(
    val messages: List<ChatMessageDto>,
)
