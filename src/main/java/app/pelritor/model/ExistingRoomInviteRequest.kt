/*
 * Pairs a list of member ids with a single shared join URL string.
 */
package app.pelritor.model

data class ExistingRoomInviteRequest(
    val callee_member_ids: List<Int>,
    val join_url: String,
)
