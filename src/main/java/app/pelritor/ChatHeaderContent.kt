/*
 * Shows a chat header as a column with a title line and, below it, an optional smaller last-seen
 * line. Both lines read `peerMember.value` during composition, so they update whenever that state
 * is replaced.
 */
package app.pelritor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource

import app.pelritor.model.MemberDto

@Composable
private fun ChatHeaderContent(
    memberName: String,
    peerMember: MutableState<MemberDto?>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title falls back in order. It uses the peer's `display_name`, then `memberName` if
        // there is no peer or name, then the `chat_title` string if `memberName` is blank.
        Text(text = peerMember.value?.display_name ?: memberName.ifBlank { stringResource(R.string.chat_title) })
        // The last-seen `Text` is emitted only when a peer exists, its `last_seen_at` is non-null,
        // and the formatted label is not blank. Otherwise the header has just the title.
        peerMember.value?.last_seen_at
            ?.let(::formatLastSeenLabel)
            ?.takeIf { it.isNotBlank() }
            ?.let { lastSeenLabel ->
                Text(
                    text = lastSeenLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
    }
}
