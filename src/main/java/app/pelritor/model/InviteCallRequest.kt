/*
 * Wraps the one callee member id that a call invite request sends.
 */
package app.pelritor.model

data class InviteCallRequest(val callee_member_id: Int)
