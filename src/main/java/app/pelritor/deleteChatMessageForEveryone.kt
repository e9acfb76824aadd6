/*
 * Deletes one message for everyone through the repository, then reloads the chat state through
 * `refreshChatData` using the same state holders. If the delete call throws, its exception message
 * is stored in `errorMessage` and the state is not reloaded.
 */
package app.pelritor

import androidx.compose.runtime.MutableState

import app.pelritor.data.PelriTorRepository
import app.pelritor.model.ChatMessageDto
import app.pelritor.model.MemberDto

internal suspend fun deleteChatMessageForEveryone(
    repository: PelriTorRepository,
    message: ChatMessageDto,
    memberId: Int,
    messages: MutableState<List<ChatMessageDto>>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    peerMember: MutableState<MemberDto?>
) {
    // Only `message.id` goes to the repository; the other fields of `message` are not read here.
    runCatching { repository.deleteChatMessageForEveryone(message.id) }
        .onSuccess {
            // This runs outside the `runCatching` block, so an exception from the refresh
            // propagates to the caller instead of reaching `onFailure`.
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
