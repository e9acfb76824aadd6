/*
 * Carries one reaction string, which may be null, as its only field.
 */
package app.pelritor.model

data class ChatReactionRequest(
    val reaction: String?,
)
