/*
 * Shows a one-to-one conversation in Compose: ChatActivity reads the peer's id and name from its
 * intent and hosts ChatScreen, which polls the repository through refreshChatData and renders each
 * message with its links, reactions, time and read marks. ChatScreen keeps all screen state in
 * remembered MutableState values, and refreshChatData, reaction updates, sends and deletes all
 * write into the same messages, loading and error states, so the last write wins. Tapping the
 * non-link part of a message selects it and opens MessageActionsDialog, whose callbacks clear the
 * selection before launching repository calls on the screen's coroutine scope. The helpers at the
 * end turn server timestamps into clock times and last-seen labels, and mark web addresses in
 * message text.
 */
package app.pelritor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.pelritor.data.PelriTorRepository
import app.pelritor.data.SessionStore
import app.pelritor.model.ChatMessageDto
import app.pelritor.model.ChatReactionDto
import app.pelritor.model.MemberDto
import app.pelritor.ui.theme.PelriTorTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** One-to-one chat with the member that the intent names; the back button finishes it. */
class ChatActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives -1 and a missing name gives an empty string; both are passed on
        // unchecked, so the screen then loads the chat for id -1 and shows an empty title until
        // the peer lookup succeeds.
        val memberId = intent.getIntExtra(EXTRA_MEMBER_ID, -1)
        val memberName = intent.getStringExtra(EXTRA_MEMBER_NAME).orEmpty()
        setContent {
            // A stored theme override wins, and a null override falls back to the system dark-mode
            // setting; the override is read once, when the content is first set.
            PelriTorTheme(darkTheme = SessionStore(this).darkThemeOverride ?: isSystemInDarkTheme()) {
                // Passing finish as onBack makes the screen's Back button close the activity, just
                // as the system back action would.
                ChatScreen(memberId = memberId, memberName = memberName, onBack = ::finish)
            }
        }
    }

    companion object {
        /**
         * The keys are private, so other code has to go through createIntent, which keeps the keys
         * here and the reads in onCreate in step.
         */
        private const val EXTRA_MEMBER_ID = "member_id"
        private const val EXTRA_MEMBER_NAME = "member_name"

        /** The one intent that opens a chat, for the members list and the chat notification. */
        fun createIntent(context: Context, memberId: Int, memberName: String): Intent =
            Intent(context, ChatActivity::class.java)
                .putExtra(EXTRA_MEMBER_ID, memberId)
                .putExtra(EXTRA_MEMBER_NAME, memberName)
    }
}

/**
 * Shared by buildAnnotatedChatText, which attaches the URL annotations, and ChatMessageText, which
 * looks them up on tap; both must use the same tag.
 */
private const val URL_ANNOTATION_TAG = "url"
/**
 * Fixes the left-to-right order of the reaction picker and of the reaction counts under messages;
 * only reactions named here are ever shown.
 */
private val CHAT_REACTION_ORDER = listOf("like", "dislike", "heart", "laugh", "shock")

/**
 * Hosts the whole chat, starts a polling loop, and routes message taps to the actions dialog;
 * reaction changes patch one message in place, while sends and deletes reload the full
 * conversation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatScreen(
    memberId: Int,
    memberName: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val repository = remember(context) { PelriTorRepository(context) }
    // Read once per composition lifetime and used only to split messages into "You" and peer
    // bubbles and to decide whether delete actions are offered.
    val currentMemberId = remember { repository.sessionStore().memberId }
    LaunchedEffect(memberId) {
        // Keyed on memberId, so unread state is cleared once when the chat opens and again only if
        // the screen is reused for another member.
        SessionStore(context).clearChatUnread(memberId)
    }
    val messagesState = remember {
        mutableStateOf<List<ChatMessageDto>>(emptyList())
    }
    var messages by messagesState
    val peerMemberState = remember { mutableStateOf<MemberDto?>(null) }
    val peerMember by peerMemberState
    var selectedMessage by remember { mutableStateOf<ChatMessageDto?>(null) }
    var input by remember { mutableStateOf("") }
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Local wrapper that binds this screen's state holders to the top-level refreshChatData, so
    // the poll loop, the Refresh button and the action callbacks all share the same call.
    suspend fun refreshChatData() =
        refreshChatData(repository, memberId, messagesState, isLoadingState, errorMessageState, peerMemberState)

    // Poll the conversation every three seconds while the screen is shown.
    LaunchedEffect(memberId) {
        // The loop has no exit of its own; it ends when the screen leaves composition or memberId
        // changes, which cancels the effect at the delay or at a suspending repository call.
        while (true) {
            refreshChatData()
            delay(3000)
        }
    }

    // Keyed on the list size, so the list scrolls to the newest message only when the count
    // changes; a reaction update or a poll that returns the same count leaves the scroll position
    // alone.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.lastIndex)
        }
    }

    // A non-null selection is what shows the dialog; each callback resets it to null first, so the
    // dialog closes before the repository call finishes.
    selectedMessage?.let { message ->
        MessageActionsDialog(
            isMine = message.sender_id == currentMemberId,
            onDismiss = { selectedMessage = null },
            onReactionSelected = { reaction ->
                selectedMessage = null
                scope.launch {
                    // The server's returned message replaces the old one with the same id, so only
                    // that row recomposes; if a poll lands afterwards its result overwrites this
                    // patch.
                    runCatching { repository.updateChatReaction(message.id, reaction) }
                        .onSuccess { updated ->
                            messages = messages.map { if (it.id == updated.id) updated else it }
                        }
                        .onFailure { errorMessage = it.message }
                }
            },
            onCopy = {
                copyChatText(context, message.text)
                selectedMessage = null
            },
            onDeleteForMe = {
                selectedMessage = null
                scope.launch {
                    // On success the whole conversation is reloaded instead of removing the row
                    // locally, so the list reflects what the server returns after the deletion.
                    runCatching { repository.deleteChatMessageForMe(message.id) }
                        .onSuccess { refreshChatData() }
                        .onFailure { errorMessage = it.message }
                }
            },
            onDeleteForEveryone = {
                selectedMessage = null
                scope.launch {
                    runCatching { repository.deleteChatMessageForEveryone(message.id) }
                        .onSuccess { refreshChatData() }
                        .onFailure { errorMessage = it.message }
                }
            }
        )
    }

    Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            // The loaded member's display name wins; until the first successful
                            // lookup, or if the peer is not in the member list, the name from the
                            // intent is shown.
                            Text(text = peerMember?.display_name ?: memberName)
                            // Unparsable timestamps give an empty label from formatLastSeenLabel,
                            // and a missing member or timestamp gives an empty string here, so
                            // either way the second line is skipped.
                            val lastSeenLabel = peerMember?.last_seen_at?.let(::formatLastSeenLabel).orEmpty()
                            if (lastSeenLabel.isNotEmpty()) {
                                Text(
                                    text = lastSeenLabel,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    },
                    navigationIcon = {
                        TextButton(onClick = onBack) {
                            Text("Back")
                        }
                    },
                    actions = {
                        TextButton(
                            onClick = {
                                isLoading = true
                                errorMessage = null
                                scope.launch { refreshChatData() }
                            }
                        ) {
                            Text("Refresh")
                        }
                    }
                )
            }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only one status is shown at a time, checked in this order, so a load in progress
            // hides both the error text and the empty-chat text; the message list below is drawn
            // in every case.
            when {
                isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }

                !errorMessage.isNullOrBlank() -> {
                    Text(
                        text = errorMessage.orEmpty(),
                        color = MaterialTheme.colorScheme.error
                    )
                }

                messages.isEmpty() -> {
                    Text(text = stringResource(R.string.chat_empty))
                }
            }

            // weight(1f) gives the list all height left over after the status line and the input
            // row, keeping the input pinned at the bottom.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying rows by message id lets Compose keep each row's state when messages are
                // inserted, removed or replaced by id.
                items(messages, key = { it.id }) { message ->
                    val isMine = message.sender_id == currentMemberId
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
                    ) {
                        Text(
                            text = if (isMine) "You" else (peerMember?.display_name ?: memberName),
                            style = MaterialTheme.typography.labelMedium
                        )
                        // Taps on a link open it; any other tap on the text selects this message
                        // for the actions dialog.
                        ChatMessageText(
                            text = message.text,
                            onActionRequest = { selectedMessage = message }
                        )
                        if (message.reactions.isNotEmpty()) {
                            MessageReactionRow(message.reactions)
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = formatChatTime(message.created_at),
                                style = MaterialTheme.typography.labelSmall
                            )
                            if (isMine) {
                                // Read marks appear only under the current member's own messages,
                                // because only those have a recipient whose reading matters here.
                                MessageReadStatus(message.is_read_by_recipient)
                            }
                        }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Message") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences
                    )
                )
                Button(
                    onClick = {
                        val nextMessage = normalizeOutgoingMessageText(input)
                        if (nextMessage.isBlank()) return@Button

                        input = ""
                        isLoading = false
                        errorMessage = null
                        scope.launch {
                            runCatching { repository.sendChatMessage(memberId, nextMessage) }
                                .onSuccess { refreshChatData() }
                                .onFailure { errorMessage = it.message }
                        }
                    }
                ) {
                    Text("Send")
                }
            }
        }
    }
}

/**
 * Reloads the conversation, then the peer's member entry. Chat messages are required; members are
 * optional. A message-load failure sets the error and returns before the member lookup, so peer
 * info is only refreshed after a successful message load.
 */
internal suspend fun refreshChatData(
    repository: PelriTorRepository,
    memberId: Int,
    messages: MutableState<List<ChatMessageDto>>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    peerMember: MutableState<MemberDto?>,
) {
    // loadChatMessages failing sets the error and stops the spinner, and the previous messages
    // stay on screen because the list is only replaced on success.
    runCatching { repository.loadChatMessages(memberId) }
        .onSuccess {
            messages.value = it
            isLoading.value = false
            errorMessage.value = null
        }
        .onFailure {
            isLoading.value = false
            errorMessage.value = it.message
            // This is a non-local return from the inline onFailure lambda, so refreshChatData
            // itself ends here and the member lookup below is skipped.
            return
        }
    // A failed member lookup leaves the previous peer info in place.
    runCatching {
        // firstOrNull yields null when the peer is absent from the member list, and that null is
        // stored, so the title falls back to the intent's name.
        repository.loadMembers().members.firstOrNull { it.id == memberId }
    }.onSuccess { peerMember.value = it }
    if (errorMessage.value == null) {
        isLoading.value = false
    }
}

@Composable
internal fun MessageReadStatus(isRead: Boolean) {
    // Read messages get two overlapping green check marks, the second shifted 6 dp right and 1 dp
    // up inside an 18 dp box; unread ones get a single muted check.
    if (isRead) {
        Box(
            modifier = Modifier.width(18.dp)
        ) {
            Text(
                text = "✓",
                modifier = Modifier.offset(x = 0.dp),
                color = Color(0xFF4CAF50),
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = "✓",
                modifier = Modifier.offset(x = 6.dp, y = (-1).dp),
                color = Color(0xFF4CAF50),
                style = MaterialTheme.typography.labelSmall
            )
        }
    } else {
        Text(
            text = "✓",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@Composable
internal fun ChatMessageText(
    text: String,
    onActionRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val linkColor = MaterialTheme.colorScheme.primary
    // Rebuilt only when the text or the theme's primary colour changes, so link detection does not
    // run on every recomposition.
    val annotatedText = remember(text, linkColor) {
        buildAnnotatedChatText(text, linkColor)
    }
    ClickableText(
        text = annotatedText,
        modifier = modifier,
        style = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
        onClick = { offset ->
            val annotation = annotatedText.getStringAnnotations(
                tag = URL_ANNOTATION_TAG,
                start = offset,
                end = offset
            ).firstOrNull()
            if (annotation != null) {
                // The annotation holds the address already given a scheme by normalizeUrl, so the
                // view intent always gets a URI starting with http or https.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item)))
            } else {
                onActionRequest()
            }
        }
    )
}

@Composable
internal fun MessageActionsDialog(
    isMine: Boolean,
    onDismiss: () -> Unit,
    onReactionSelected: (String) -> Unit,
    onCopy: () -> Unit,
    onDeleteForMe: () -> Unit,
    onDeleteForEveryone: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
        ) {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    CHAT_REACTION_ORDER.forEach { reaction ->
                        ReactionPickerButton(
                            emoji = reactionEmoji(reaction),
                            onClick = { onReactionSelected(reaction) }
                        )
                    }
                }
                TextButton(onClick = onCopy) {
                    Text(stringResource(R.string.chat_copy))
                }
                // Delete actions are offered only for the current member's own messages; reactions
                // and copy are available for every message.
                if (isMine) {
                    TextButton(onClick = onDeleteForMe) {
                        Text(stringResource(R.string.chat_delete_for_me))
                    }
                    TextButton(onClick = onDeleteForEveryone) {
                        Text(stringResource(R.string.chat_delete_for_everyone))
                    }
                }
                TextButton(onClick = onDismiss) {
                    Text(stringResource(android.R.string.cancel))
                }
            }
        }
    }
}

@Composable
internal fun ReactionPickerButton(emoji: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(text = emoji, fontSize = 22.sp)
    }
}

@Composable
internal fun MessageReactionRow(reactions: List<ChatReactionDto>) {
    // A linked map keeps counts per reaction kind; for example likes from two senders and one
    // heart give like to 2 and heart to 1, shown as the like emoji with 2 followed by the heart
    // emoji with 1.
    val counts = linkedMapOf<String, Int>()
    reactions.forEach { reaction ->
        counts[reaction.reaction] = (counts[reaction.reaction] ?: 0) + 1
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Iterating the fixed order rather than the map gives a stable display order and drops any
        // reaction kind not in CHAT_REACTION_ORDER.
        CHAT_REACTION_ORDER.forEach { reaction ->
            counts[reaction]?.let { count ->
                Text(
                    text = "${reactionEmoji(reaction)} $count",
                    fontSize = 18.sp,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

private fun copyChatText(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip label is just a description for the clipboard; the copied content is the raw
    // message text, including any links as typed.
    clipboard.setPrimaryClip(ClipData.newPlainText("chat_message", text))
    Toast.makeText(context, context.getString(R.string.chat_message_copied), Toast.LENGTH_SHORT).show()
}

private fun normalizeOutgoingMessageText(text: String): String {
    val trimmed = text.trim()
    // An empty or all-whitespace input returns the empty trimmed string, which the Send button
    // treats as nothing to send.
    val firstChar = trimmed.firstOrNull() ?: return trimmed
    return if (firstChar.isLowerCase()) {
        // titlecase turns only the first character upper-case, so "  hello world " becomes "Hello
        // world"; text starting with a digit, symbol or capital is only trimmed.
        firstChar.titlecase() + trimmed.drop(1)
    } else {
        trimmed
    }
}

/**
 * Tries an offset timestamp first and converts it to the device zone, then a local timestamp taken
 * as already in the device zone, and finally cuts the raw text so a value ending in "12:34:56"
 * still shows "12:34".
 */
fun formatChatTime(raw: String): String {
    val formatter = DateTimeFormatter.ofPattern("HH:mm")
    return runCatching {
        OffsetDateTime.parse(raw)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(formatter)
    }.getOrElse {
        runCatching {
            LocalDateTime.parse(raw).atZone(ZoneId.systemDefault()).format(formatter)
        }.getOrDefault(raw.takeLast(8).take(5))
    }
}

fun formatLastSeenLabel(raw: String): String {
    val lastSeen = parseLocalDateTime(raw) ?: return ""
    val today = LocalDateTime.now(ZoneId.systemDefault())
    // The difference is in calendar days, not hours: a last-seen time of 23:50 yesterday gives -1
    // even if only minutes have passed, and a time on a later day than today gives a positive
    // value that falls to the last branch.
    val dayDiff = lastSeen.toLocalDate().toEpochDay() - today.toLocalDate().toEpochDay()
    val timeLabel = lastSeen.format(DateTimeFormatter.ofPattern("HH:mm"))
    return when (dayDiff) {
        // Only today's label includes the clock time; yesterday, the day before and anything older
        // or in the future get fixed labels without a time.
        0L -> "Был в сети в $timeLabel"
        -1L -> "Был в сети вчера"
        -2L -> "Был в сети позавчера"
        else -> "Был в сети давно"
    }
}

/**
 * Same parse order as formatChatTime but returns null instead of a cut-down string, so
 * formatLastSeenLabel can show nothing for text it cannot read.
 */
private fun parseLocalDateTime(raw: String): LocalDateTime? {
    return runCatching {
        OffsetDateTime.parse(raw)
            .atZoneSameInstant(ZoneId.systemDefault())
            .toLocalDateTime()
    }.getOrElse {
        runCatching { LocalDateTime.parse(raw) }.getOrNull()
    }
}

private fun buildAnnotatedChatText(text: String, linkColor: Color): AnnotatedString {
    // Every web address match found by the platform pattern is collected as a character range; a
    // text with no match is returned as plain annotated text without building spans.
    val matcher = Patterns.WEB_URL.matcher(text)
    val urls = mutableListOf<IntRange>()
    while (matcher.find()) {
        // until makes an inclusive range from the matcher's exclusive end; for a match from 4 to
        // 15 the range is 4..14, so the spans below use last + 1 to get back the exclusive end 15.
        urls += matcher.start() until matcher.end()
    }

    if (urls.isEmpty()) {
        return AnnotatedString(text)
    }

    return buildAnnotatedString {
        append(text)
        urls.forEach { range ->
            val url = text.substring(range)
            addStyle(
                style = SpanStyle(
                    color = linkColor,
                    textDecoration = TextDecoration.Underline
                ),
                start = range.first,
                end = range.last + 1
            )
            // The annotation stores the address with a scheme added, while the visible text keeps
            // what the sender typed.
            addStringAnnotation(
                tag = URL_ANNOTATION_TAG,
                annotation = normalizeUrl(url),
                start = range.first,
                end = range.last + 1
            )
        }
    }
}

private fun normalizeUrl(url: String): String {
    return if (url.startsWith("http://", ignoreCase = true) ||
        url.startsWith("https://", ignoreCase = true)
    ) {
        url
    } else {
        "https://$url"
    }
}

/**
 * Maps the reaction codes in CHAT_REACTION_ORDER to emoji; any other code gets a bullet.
 */
private fun reactionEmoji(reaction: String): String {
    return when (reaction) {
        "like" -> "👍"
        "dislike" -> "👎"
        "heart" -> "❤️"
        "laugh" -> "😂"
        "shock" -> "😮"
        else -> "•"
    }
}
