/*
 * Pairs a single member id with that member's reaction string.
 */
package app.pelritor.model

data class ChatReactionDto(
    val member_id: Int,
    val reaction: String,
)
