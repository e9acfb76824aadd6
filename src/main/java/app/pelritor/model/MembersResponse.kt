/*
 * Lists members next to a join_locked flag that is false unless the constructor sets it.
 */
package app.pelritor.model

data class MembersResponse(
    val members: List<MemberDto>,
    val join_locked: Boolean = false,
)
