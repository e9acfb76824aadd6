/*
 * Carries a room name, join URL, invited member ids and a delivered count.
 */
package app.pelritor.model

data class GroupCallInviteResponse(
    val room_name: String,
    val join_url: String,
    val invited_member_ids: List<Int>,
    val delivered_count: Int,
)
