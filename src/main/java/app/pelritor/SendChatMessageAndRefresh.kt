/*
 * Sends a chat message, then reloads the conversation through refreshChatData on success.
 */
package app.pelritor

import androidx.compose.runtime.MutableState
import app.pelritor.data.PelriTorRepository
import app.pelritor.model.ChatMessageDto
import app.pelritor.model.MemberDto

private suspend fun sendChatMessageAndRefresh(
    repository: PelriTorRepository,
    memberId: Int,
    text: String,
    messages: MutableState<List<ChatMessageDto>>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    peerMember: MutableState<MemberDto?>,
) {
    // Exceptions from sending are caught rather than thrown; on failure no refresh runs, and the
    // exception's message, possibly null, goes into errorMessage.
    runCatching { repository.sendChatMessage(memberId, text) }
        .onSuccess {
            refreshChatData(repository, memberId, messages, isLoading, errorMessage, peerMember)
        }
        .onFailure { error -> errorMessage.value = error.message }
}
