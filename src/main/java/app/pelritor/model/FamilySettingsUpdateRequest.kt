/*
 * Carries a single boolean, join_locked, as its only settings field.
 */
package app.pelritor.model

data class FamilySettingsUpdateRequest(
    val join_locked: Boolean,
)
