/*
 * Removes a message only for the current member, with the same flow as the delete-for-everyone
 * path. It calls the repository by message id, reloads messages and peer data on success, and
 * copies the exception message into `errorMessage` on failure.
 */
package app.pelritor

import androidx.compose.runtime.MutableState

import app.pelritor.data.PelriTorRepository
import app.pelritor.model.ChatMessageDto
import app.pelritor.model.MemberDto

internal suspend fun deleteChatMessageForMe(
    repository: PelriTorRepository,
    message: ChatMessageDto,
    memberId: Int,
    messages: MutableState<List<ChatMessageDto>>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    peerMember: MutableState<MemberDto?>
) {
    runCatching { repository.deleteChatMessageForMe(message.id) }
        .onSuccess {
            // The list is reloaded rather than edited locally, so `messages` ends up as whatever
            // the repository now returns.
            refreshChatData(
                repository = repository,
                memberId = memberId,
                messages = messages,
                isLoading = isLoading,
                errorMessage = errorMessage,
                peerMember = peerMember
            )
        }
        .onFailure { error ->
            errorMessage.value = error.message
        }
}
