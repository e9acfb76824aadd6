/*
 * Builds the content of a message actions panel: a title, a row of five emoji reactions, a copy
 * action, two delete actions shown only when isMine is true, and a close button. Each control only
 * invokes its matching callback, so the caller decides what follows, including whether an action
 * also dismisses the panel.
 */
package app.pelritor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The ColumnScope receiver means this can only be called inside a Column-based container, while
 * the inner Column stacks its own children.
 */
@Composable
fun ColumnScope.MessageActionsContent(
    onCopy: () -> Unit,
    isMine: Boolean,
    onDeleteForMe: () -> Unit,
    onDeleteForEveryone: () -> Unit,
    onReactionSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    Column {
        Text(
            text = stringResource(R.string.chat_actions_title),
            modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 6.dp),
            style = MaterialTheme.typography.titleLarge
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Each lambda reports a fixed key such as "like" for 👍, so onReactionSelected receives
            // the key rather than the emoji.
            ReactionPickerButton("👍") { onReactionSelected("like") }
            ReactionPickerButton("👎") { onReactionSelected("dislike") }
            ReactionPickerButton("❤️") { onReactionSelected("heart") }
            ReactionPickerButton("😂") { onReactionSelected("laugh") }
            ReactionPickerButton("😮") { onReactionSelected("shock") }
        }
        TextButton(
            onClick = onCopy,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
        ) { Text(stringResource(R.string.action_copy)) }
        // When isMine is false, both delete actions are left out, so only reactions, copy and
        // close remain.
        if (isMine) {
            TextButton(
                onClick = onDeleteForMe,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
            ) { Text(stringResource(R.string.action_delete_for_me)) }
            TextButton(
                onClick = onDeleteForEveryone,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
            ) { Text(stringResource(R.string.action_delete_for_everyone)) }
        }
        // Arrangement.End places the close button at the right edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 2.dp, end = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.End
        ) {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
        }
    }
}
