/*
 * Wraps a single family code string as its only field.
 */
package app.pelritor.model

data class GenerateFamilyCodeResponse(
    val family_code: String,
)
