/*
 * Robolectric tests of the one-to-one chat between Петя, the signed-in user, and Мама, whose API
 * client acts as her device. They cover opening the chat from the members list, normalising and
 * sending text, reactions, deletion for everyone, and the read mark. Each test checks both what
 * the screen shows and the messages stored on the backend.
 */
package app.pelritor

import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import app.pelritor.data.PelriTorApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTestSupport() {
    private var mamaId = 0
    private var petyaId = 0
    private lateinit var mama: PelriTorApi

    @Before
    fun family() {
        val (auth, api) = otherDevice("Мама", "SUN123", create = true)
        mamaId = auth.member_id
        mama = api
        petyaId = signIn("Петя", "SUN123").member_id
    }

    /**
     * Opens the chat directly, without going through the members list.
     */
    private fun openChat() = launch<ChatActivity>(ChatActivity.createIntent(context, mamaId, "Мама"))

    private fun send(text: String) {
        waitForText("Message").performTextInput(text)
        waitForText("Send").performClick()
        compose.waitForIdle()
    }

    /** A poll that lands mid-tap restarts the message's gesture detector, so the tap is repeated until the actions show. */
    private fun openActions(text: String) = await("actions for $text") {
        waitForText(text).performClick()
        compose.waitForIdle()
        textShown("Копировать")
    }

    @Test
    fun opensFromMembersListSendsNormalisedTextAndClearsUnread() {
        // An unread mark stored before launch makes Мама's chat button show the dot.
        store.markChatUnread(mamaId)
        val main = launchMain()
        waitForText("Чат •").performClick()
        val intent = generateSequence { shadowOf(context).nextStartedActivity }
            .first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        launch<ChatActivity>(intent)
        waitForText("Сообщений пока нет")
        // Opening the chat clears the stored unread mark for that member.
        assertTrue(store.unreadChatMemberIds.isEmpty())

        // Surrounding spaces are trimmed and the first letter is capitalised, so "  привет " is
        // sent and shown as "Привет".
        send("  привет ")
        waitForText("Привет")
        // A blank message is not sent; the backend's list below still holds a single text.
        send("   ")
        assertEquals(listOf("Привет"), backend.messages.map { it.text })
        assertEquals(petyaId to mamaId, backend.messages.single().let { it.senderId to it.recipientId })

        // After a pause and a resume, the members screen is expected to show the chat button
        // without the dot.
        main.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitForText("Чат")
        assertFalse(textShown("Чат •"))
    }

    @Test
    fun reactsAndDeletesOnlyOwnMessagesForEveryone() {
        runBlocking { mama.sendChatMessage(petyaId, app.pelritor.model.ChatMessageRequest("Как дела?")) }
        openChat()
        send("Хорошо")
        openActions("Как дела?")
        // Delete for everyone is offered only on Петя's own messages, never on Мама's.
        assertFalse(textShown("Удалить у всех"))
        waitForText("👍").performClick()
        waitForText("👍 1")
        // The backend stores the reaction as "like" under the reacting member's id.
        assertEquals(mapOf(petyaId to "like"), backend.messages.first().reactions)

        openActions("Хорошо")
        waitForText("Удалить у всех").performClick()
        await("deleted") { !textShown("Хорошо") }
        assertEquals(listOf("Как дела?"), backend.messages.map { it.text })
        val mamasView = runBlocking { mama.getChatMessages(petyaId) }.messages
        // The deletion also removes the message from Мама's view, not only from Петя's screen.
        assertEquals(listOf("Как дела?"), mamasView.map { it.text })
    }

    @Test
    fun showsReadMarkOnceThePeerOpensTheChat() {
        openChat()
        send("Привет")
        waitForText("Привет")
        // A single ✓ marks a sent message that the peer has not read yet.
        compose.onAllNodesWithText("✓").assertCountEquals(1)

        // After Мама fetches the conversation, a refresh is expected to show two ✓ nodes and a
        // last-seen line for her.
        runBlocking { mama.getChatMessages(petyaId) }
        waitForText("Refresh").performClick()
        await("read mark") { compose.onAllNodesWithText("✓").fetchSemanticsNodes().size == 2 }
        waitForText("Был в сети", substring = true)
    }
}
