/*
 * Describes a member by id, display name and family code, with last seen defaulting to null.
 */
package app.pelritor.model

data class MemberDto(
    val id: Int,
    val display_name: String,
    val family_code: String,
    val last_seen_at: String? = null,
)
