/*
 * Holds the invited member ids plus a separate delivered count.
 */
package app.pelritor.model

data class ExistingRoomInviteResponse(
    val invited_member_ids: List<Int>,
    val delivered_count: Int,
)
