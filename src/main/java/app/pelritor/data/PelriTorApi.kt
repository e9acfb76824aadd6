/*
 * Declares the server's HTTP endpoints as Retrofit suspend functions. ApiFactory turns this
 * interface into a client that resolves the relative paths against its base URL and converts JSON
 * bodies with Gson. A call suspends until the response arrives and, under Retrofit's suspend
 * rules, throws HttpException on a non-2xx status. Methods that declare no return type give back
 * Unit, so no response body is read into a model.
 */
package app.pelritor.data

import app.pelritor.model.AuthResponse
import app.pelritor.model.ChatMessageDto
import app.pelritor.model.ChatMessageRequest
import app.pelritor.model.ChatMessagesResponse
import app.pelritor.model.ChatReactionRequest
import app.pelritor.model.ExistingRoomInviteRequest
import app.pelritor.model.ExistingRoomInviteResponse
import app.pelritor.model.FamilyAuthRequest
import app.pelritor.model.FamilySettingsUpdateRequest
import app.pelritor.model.GenerateFamilyCodeResponse
import app.pelritor.model.GroupCallInviteResponse
import app.pelritor.model.InviteCallRequest
import app.pelritor.model.InviteCallResponse
import app.pelritor.model.MembersResponse
import app.pelritor.model.PushTokenRequest
import app.pelritor.model.StatusResponse

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface PelriTorApi {
    @GET("api/v1/health")
    suspend fun health(): StatusResponse

    /**
     * Creating and joining a family send the same FamilyAuthRequest shape and both answer with an
     * AuthResponse; only the path differs.
     */
    @POST("api/v1/families")
    suspend fun createFamily(@Body body: FamilyAuthRequest): AuthResponse

    @POST("api/v1/families/generate")
    suspend fun generateFamilyCode(): GenerateFamilyCodeResponse

    @POST("api/v1/families/join")
    suspend fun joinFamily(@Body body: FamilyAuthRequest): AuthResponse

    @PATCH("api/v1/families/settings")
    suspend fun updateFamilySettings(@Body body: FamilySettingsUpdateRequest)

    @GET("api/v1/members")
    suspend fun getMembers(): MembersResponse

    /**
     * The Int is written into the path, so memberId 7 requests api/v1/chats/7/messages.
     */
    @GET("api/v1/chats/{memberId}/messages")
    suspend fun getChatMessages(
        @Path("memberId") memberId: Int,
    ): ChatMessagesResponse

    @POST("api/v1/chats/{memberId}/messages")
    suspend fun sendChatMessage(
        @Path("memberId") memberId: Int,
        @Body body: ChatMessageRequest,
    ): ChatMessageDto

    @PUT("api/v1/chats/messages/{messageId}/reaction")
    suspend fun updateChatReaction(
        @Path("messageId") messageId: Int,
        @Body body: ChatReactionRequest,
    ): ChatMessageDto

    /**
     * The scope travels as a query parameter, giving for example
     * api/v1/chats/messages/42?scope=me.
     */
    @DELETE("api/v1/chats/messages/{messageId}")
    suspend fun deleteChatMessage(
        @Path("messageId") messageId: Int,
        @Query("scope") scope: String,
    )

    @DELETE("api/v1/members/{memberId}")
    suspend fun deleteMember(
        @Path("memberId") memberId: Int,
    )

    /**
     * The "me" segment is a literal part of the path rather than a placeholder, so this call takes
     * no arguments.
     */
    @DELETE("api/v1/members/me")
    suspend fun leaveFamily()

    @POST("api/v1/calls/invite")
    suspend fun inviteCall(@Body body: InviteCallRequest): InviteCallResponse

    /**
     * Sends no body, unlike inviteCall, which names a single callee.
     */
    @POST("api/v1/calls/invite-all")
    suspend fun inviteCallAll(): GroupCallInviteResponse

    @POST("api/v1/calls/invite-room")
    suspend fun inviteToExistingRoom(@Body body: ExistingRoomInviteRequest): ExistingRoomInviteResponse

    @POST("api/v1/devices/push-token")
    suspend fun updatePushToken(@Body body: PushTokenRequest)
}
