/*
 * Message record between sender and recipient ids; timestamps stay strings, while read state and
 * reactions default to unread and empty.
 */
package app.pelritor.model

data class ChatMessageDto(
    val id: Int,
    val sender_id: Int,
    val recipient_id: Int,
    val text: String,
    val created_at: String,
    val read_at: String? = null,
    val is_read_by_recipient: Boolean = false,
    val expires_at: String,
    val reactions: List<ChatReactionDto> = emptyList(),
)
