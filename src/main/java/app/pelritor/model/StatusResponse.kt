/*
 * Carries one ok flag, which is true unless the constructor sets it false.
 */
package app.pelritor.model

data class StatusResponse(val ok: Boolean = true)
