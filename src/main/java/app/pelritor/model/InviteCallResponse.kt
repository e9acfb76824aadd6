/*
 * Holds a call id, room name, join URL and whether delivery succeeded.
 */
package app.pelritor.model

data class InviteCallResponse(
    val call_id: Int,
    val room_name: String,
    val join_url: String,
    val delivered: Boolean,
)
