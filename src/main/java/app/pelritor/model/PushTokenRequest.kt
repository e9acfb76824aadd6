/*
 * Wraps a single push token string in its own request type.
 */
package app.pelritor.model

data class PushTokenRequest(val push_token: String)
