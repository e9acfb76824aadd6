/*
 * Sets a reaction on one message and patches the local list with the repository's returned copy
 * instead of reloading the chat.
 */
package app.pelritor

import androidx.compose.runtime.MutableState

import app.pelritor.data.PelriTorRepository
import app.pelritor.model.ChatMessageDto

internal suspend fun reactToChatMessage(
    repository: PelriTorRepository,
    message: ChatMessageDto,
    reaction: String,
    messages: MutableState<List<ChatMessageDto>>,
    errorMessage: MutableState<String?>
) {
    runCatching { repository.updateChatReaction(message.id, reaction) }
        .onSuccess { updated ->
            messages.value = messages.value.map { existing ->
                if (existing.id == updated.id) updated else existing
            }
        }
        .onFailure { error ->
            errorMessage.value = error.message
        }
}
