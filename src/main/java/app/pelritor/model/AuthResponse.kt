/*
 * Immutable holder pairing a token string with family code, member id and display name.
 */
package app.pelritor.model

data class AuthResponse(
    val auth_token: String,
    val family_code: String,
    val member_id: Int,
    val display_name: String,
)
