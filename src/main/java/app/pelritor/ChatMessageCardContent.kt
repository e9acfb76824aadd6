/*
 * Lays out one chat message bubble: the sender name for peer messages, the tappable text, optional
 * reactions, and a right-aligned footer with read status for own messages and the send time.
 * Tapping the text writes the shared selectedMessage state, and peerMember supplies the preferred
 * sender name.
 */
package app.pelritor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.pelritor.model.ChatMessageDto
import app.pelritor.model.MemberDto

@Composable
private fun ColumnScope.ChatMessageCardContent(
    isMine: Boolean,
    memberName: String,
    message: ChatMessageDto,
    peerMember: MutableState<MemberDto?>,
    selectedMessage: MutableState<ChatMessageDto?>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only incoming messages show a sender label; the peer's display_name wins, and memberName
        // is the fallback while peerMember holds null.
        if (!isMine) {
            Text(
                text = peerMember.value?.display_name ?: memberName,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Selecting a message opens its action sheet
        ChatMessageText(
            message.text,
            remember(message) { { selectedMessage.value = message } },
        )
        // Reactions and their 4 dp gap are skipped entirely when the list is empty, so plain
        // messages stay compact.
        if (message.reactions.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            MessageReactionRow(reactions = message.reactions)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Read receipts only apply to messages this user sent, so the status icon and its
            // two-space separator appear only when isMine is true.
            if (isMine) {
                MessageReadStatus(isRead = message.is_read_by_recipient)
                Text(text = "  ", style = MaterialTheme.typography.labelSmall)
            }
            // The timestamp always shows, pushed to the right edge by the End arrangement of the
            // full-width row.
            Text(
                text = formatChatTime(message.created_at),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
