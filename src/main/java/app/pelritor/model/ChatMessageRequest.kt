package app.pelritor.model

/**
 * The text of a new one-to-one chat message.
 */
data class ChatMessageRequest(
    val text: String,
)
