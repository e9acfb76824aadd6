/*
 * Keeps the app's session, server settings and small UI flags in one private SharedPreferences
 * file. Each property reads or writes its own key on every access, so values are not held in
 * fields here. Writes use apply(), which updates the in-memory preferences at once and saves to
 * disk in the background. The URL helpers check the custom-server toggles and URLs, then pass them
 * through one normalizer that turns a bare host into an https URL.
 */
package app.pelritor.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.UUID

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("pelritor_prefs", Context.MODE_PRIVATE)

    var authToken: String?
        get() = prefs.getString(KEY_AUTH_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_AUTH_TOKEN, value).apply()

    var familyCode: String?
        get() = prefs.getString(KEY_FAMILY_CODE, null)
        set(value) = prefs.edit().putString(KEY_FAMILY_CODE, value).apply()

    var displayName: String?
        get() = prefs.getString(KEY_DISPLAY_NAME, null)
        set(value) = prefs.edit().putString(KEY_DISPLAY_NAME, value).apply()

    /**
     * Returns -1 when no member id has been stored.
     */
    var memberId: Int
        get() = prefs.getInt(KEY_MEMBER_ID, -1)
        set(value) = prefs.edit().putInt(KEY_MEMBER_ID, value).apply()

    var pushToken: String?
        get() = prefs.getString(KEY_PUSH_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_PUSH_TOKEN, value).apply()

    var useLegacyCallFlow: Boolean
        get() = prefs.getBoolean(KEY_USE_LEGACY_CALL_FLOW, false)
        set(value) = prefs.edit().putBoolean(KEY_USE_LEGACY_CALL_FLOW, value).apply()

    var useCustomJitsiServer: Boolean
        get() = prefs.getBoolean(KEY_USE_CUSTOM_JITSI_SERVER, false)
        set(value) = prefs.edit().putBoolean(KEY_USE_CUSTOM_JITSI_SERVER, value).apply()

    var customJitsiServerUrl: String?
        get() = prefs.getString(KEY_CUSTOM_JITSI_SERVER_URL, null)
        set(value) = prefs.edit().putString(KEY_CUSTOM_JITSI_SERVER_URL, value).apply()

    var useCustomBackendServer: Boolean
        get() = prefs.getBoolean(KEY_USE_CUSTOM_BACKEND_SERVER, false)
        set(value) = prefs.edit().putBoolean(KEY_USE_CUSTOM_BACKEND_SERVER, value).apply()

    var customBackendServerUrl: String?
        get() = prefs.getString(KEY_CUSTOM_BACKEND_SERVER_URL, null)
        set(value) = prefs.edit().putString(KEY_CUSTOM_BACKEND_SERVER_URL, value).apply()

    /**
     * Stored as the text "true" or "false" so that a removed key can mean no override; any other
     * stored text also reads as null.
     */
    var darkThemeOverride: Boolean?
        get() = prefs.getString(KEY_DARK_THEME_OVERRIDE, null)?.toBooleanStrictOrNull()
        set(value) {
            val editor = prefs.edit()
            if (value == null) {
                editor.remove(KEY_DARK_THEME_OVERRIDE)
            } else {
                editor.putString(KEY_DARK_THEME_OVERRIDE, value.toString())
            }
            editor.apply()
        }

    /**
     * Ids are kept as a string set because SharedPreferences has no integer-set type; entries that
     * do not parse as Int are dropped on read.
     */
    var unreadChatMemberIds: Set<Int>
        get() = prefs.getStringSet(KEY_UNREAD_CHAT_MEMBER_IDS, emptySet())
            ?.mapNotNull { it.toIntOrNull() }
            ?.toSet()
            .orEmpty()
        set(value) {
            prefs.edit()
                .putStringSet(
                    KEY_UNREAD_CHAT_MEMBER_IDS,
                    value.map(Int::toString).toSet(),
                )
                .apply()
        }

    /**
     * Reads the whole set, adds the id and writes it back; adding an id already present leaves the
     * stored set unchanged.
     */
    fun markChatUnread(memberId: Int) {
        unreadChatMemberIds = unreadChatMemberIds + memberId
    }

    fun clearChatUnread(memberId: Int) {
        unreadChatMemberIds = unreadChatMemberIds - memberId
    }

    /**
     * Returns the stored id unless it is missing or blank; otherwise it generates a random UUID
     * and stores it, so later calls return that same value.
     */
    fun getOrCreateDeviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) {
            return existing
        }

        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }

    /**
     * Removes only the identity fields; the device id, push token, server settings, theme override
     * and unread set are kept.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_FAMILY_CODE)
            .remove(KEY_DISPLAY_NAME)
            .remove(KEY_MEMBER_ID)
            .apply()
    }

    fun effectiveApiBaseUrl(defaultUrl: String): String {
        // The custom URL is used only when its toggle is on and the URL is not blank; otherwise
        // defaultUrl is used.
        val configured = if (useCustomBackendServer) customBackendServerUrl?.takeIf { it.isNotBlank() } else null
        return normalizeBaseUrl(configured ?: defaultUrl, ensureTrailingSlash = true)
    }

    fun applyJitsiOverride(joinUrl: String): String {
        // With the toggle off, or with no non-blank URL configured, the join URL is returned as
        // given.
        if (!useCustomJitsiServer) {
            return joinUrl
        }
        val configured = customJitsiServerUrl?.takeIf { it.isNotBlank() } ?: return joinUrl
        // Keep path and query of the join URL, replace scheme and host with the configured server.
        return runCatching {
            val source = Uri.parse(joinUrl)
            val replacement = Uri.parse(normalizeBaseUrl(configured, ensureTrailingSlash = false))
            source.buildUpon()
                .scheme(replacement.scheme)
                .encodedAuthority(replacement.encodedAuthority)
                .build()
                .toString()
        }.getOrElse {
            // If parsing or rebuilding throws, the unchanged join URL is used.
            joinUrl
        }
    }

    fun normalizeServerInput(input: String, ensureTrailingSlash: Boolean): String {
        return normalizeBaseUrl(input, ensureTrailingSlash)
    }

    private fun normalizeBaseUrl(input: String, ensureTrailingSlash: Boolean): String {
        val trimmed = input.trim().removeSuffix("/")
        val withScheme = when {
            trimmed.startsWith("http://") -> trimmed
            trimmed.startsWith("https://") -> trimmed
            else -> "https://$trimmed"
        }
        return if (ensureTrailingSlash) "$withScheme/" else withScheme
    }

    private companion object {
        const val KEY_AUTH_TOKEN = "auth_token"
        const val KEY_FAMILY_CODE = "family_code"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_MEMBER_ID = "member_id"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_PUSH_TOKEN = "push_token"
        const val KEY_USE_LEGACY_CALL_FLOW = "use_legacy_call_flow"
        const val KEY_USE_CUSTOM_JITSI_SERVER = "use_custom_jitsi_server"
        const val KEY_CUSTOM_JITSI_SERVER_URL = "custom_jitsi_server_url"
        const val KEY_USE_CUSTOM_BACKEND_SERVER = "use_custom_backend_server"
        const val KEY_CUSTOM_BACKEND_SERVER_URL = "custom_backend_server_url"
        const val KEY_DARK_THEME_OVERRIDE = "dark_theme_override"
        const val KEY_UNREAD_CHAT_MEMBER_IDS = "unread_chat_member_ids"
    }
}
