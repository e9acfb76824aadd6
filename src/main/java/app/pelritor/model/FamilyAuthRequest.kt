/*
 * Bundles family code, display name and device id, with a nullable push token.
 */
package app.pelritor.model

data class FamilyAuthRequest(
    val family_code: String,
    val display_name: String,
    val device_id: String,
    val push_token: String?,
)
