/*
 * Sits between callers and PelriTorApi, turning plain arguments into request models and unwrapping
 * single fields from responses. Every request draws on one shared SessionStore. Each call builds a
 * new client from the store's current base URL, and that client reads the stored auth token when
 * each request is sent, so a login or a server change takes effect on the next call. Creating or
 * joining a family writes the returned credentials back into the store, and a push token is kept
 * locally even before any login.
 */
package app.pelritor.data

import android.content.Context

import app.pelritor.model.AuthResponse
import app.pelritor.model.ChatMessageDto
import app.pelritor.model.ChatMessageRequest
import app.pelritor.model.ChatReactionRequest
import app.pelritor.model.ExistingRoomInviteRequest
import app.pelritor.model.ExistingRoomInviteResponse
import app.pelritor.model.FamilyAuthRequest
import app.pelritor.model.FamilySettingsUpdateRequest
import app.pelritor.model.GroupCallInviteResponse
import app.pelritor.model.InviteCallRequest
import app.pelritor.model.InviteCallResponse
import app.pelritor.model.MembersResponse
import app.pelritor.model.PushTokenRequest

/**
 * Wraps PelriTorApi and persists auth results into SessionStore, which is kept on the application
 * context so an Activity is not retained.
 */
class PelriTorRepository(context: Context) {
    private val sessionStore = SessionStore(context.applicationContext)

    /**
     * This is a getter, not a stored client: every access calls ApiFactory.create again.
     */
    private val api: PelriTorApi
        get() = ApiFactory.create(sessionStore.effectiveApiBaseUrl("https://api.example/")) { sessionStore.authToken }

    fun sessionStore(): SessionStore = sessionStore

    suspend fun generateFamilyCode(): String {
        return api.generateFamilyCode().family_code
    }

    suspend fun checkHealth(baseUrl: String): Boolean {
        // Builds a one-off client whose token provider yields null, so the auth interceptor adds
        // no Authorization header to the health check.
        val client = ApiFactory.create(sessionStore.normalizeServerInput(baseUrl, true)) { null }
        return client.health().ok
    }

    suspend fun createFamily(displayName: String, familyCode: String): AuthResponse {
        // also runs persistSession only after the call returns; if the request throws, the session
        // store keeps its previous values.
        return api.createFamily(
            FamilyAuthRequest(
                family_code = familyCode,
                display_name = displayName,
                device_id = sessionStore.getOrCreateDeviceId(),
                push_token = sessionStore.pushToken,
            ),
        ).also(::persistSession)
    }

    suspend fun joinFamily(displayName: String, familyCode: String): AuthResponse {
        return api.joinFamily(
            FamilyAuthRequest(
                family_code = familyCode,
                display_name = displayName,
                device_id = sessionStore.getOrCreateDeviceId(),
                push_token = sessionStore.pushToken,
            ),
        ).also(::persistSession)
    }

    suspend fun loadMembers(): MembersResponse {
        return api.getMembers()
    }

    suspend fun loadChatMessages(memberId: Int): List<ChatMessageDto> {
        return api.getChatMessages(memberId).messages
    }

    suspend fun sendChatMessage(memberId: Int, text: String): ChatMessageDto {
        return api.sendChatMessage(memberId, ChatMessageRequest(text = text))
    }

    suspend fun updateChatReaction(messageId: Int, reaction: String?): ChatMessageDto {
        return api.updateChatReaction(messageId, ChatReactionRequest(reaction = reaction))
    }

    /**
     * The two delete variants differ only in the scope string they send: "me" here and "everyone"
     * below.
     */
    suspend fun deleteChatMessageForMe(messageId: Int) {
        api.deleteChatMessage(messageId, "me")
    }

    suspend fun deleteChatMessageForEveryone(messageId: Int) {
        api.deleteChatMessage(messageId, "everyone")
    }

    suspend fun deleteMember(memberId: Int) {
        api.deleteMember(memberId)
    }

    suspend fun leaveFamily() {
        api.leaveFamily()
    }

    suspend fun inviteCall(memberId: Int): InviteCallResponse {
        return api.inviteCall(InviteCallRequest(callee_member_id = memberId))
    }

    suspend fun inviteCallAll(): GroupCallInviteResponse {
        return api.inviteCallAll()
    }

    suspend fun inviteToExistingRoom(memberIds: List<Int>, joinUrl: String): ExistingRoomInviteResponse {
        return api.inviteToExistingRoom(
            ExistingRoomInviteRequest(callee_member_ids = memberIds, join_url = joinUrl),
        )
    }

    suspend fun savePushToken(token: String) {
        // The token is stored first, so a later createFamily or joinFamily sends it in its request
        // even when this call returns early.
        sessionStore.pushToken = token
        // Without an auth token there is no session to attach the push token to, so the server is
        // not contacted.
        if (sessionStore.authToken.isNullOrBlank()) return
        api.updatePushToken(PushTokenRequest(push_token = token))
    }

    suspend fun updateFamilyJoinLock(joinLocked: Boolean) {
        api.updateFamilySettings(FamilySettingsUpdateRequest(joinLocked))
    }

    /**
     * Copies four fields of the response into the store; the token written here is what the api
     * getter's provider sends on later requests.
     */
    private fun persistSession(response: AuthResponse) {
        sessionStore.authToken = response.auth_token
        sessionStore.familyCode = response.family_code
        sessionStore.displayName = response.display_name
        sessionStore.memberId = response.member_id
    }

}
