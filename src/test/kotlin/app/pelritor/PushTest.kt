/*
 * Robolectric tests of the Firebase messaging service. Data pushes for calls and chats become
 * notifications, and the tests inspect their tap intents. Incomplete or malformed pushes produce
 * nothing. A new push token is uploaded for the stored session and also kept locally.
 */
package app.pelritor

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import app.pelritor.fcm.PelriTorFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : AppTestSupport() {
    private val service by lazy { Robolectric.setupService(PelriTorFirebaseMessagingService::class.java) }
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Builds a data-only message in which each pair becomes a string extra of the bundle.
     */
    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }))

    @Test
    fun incomingCallNotificationOpensTheCall() {
        // The legacy flow is off in a fresh store, so the tap intent opens the in-app call screen
        // with the join URL as an extra.
        receive("type" to "incoming_call", "caller_name" to "Мама", "join_url" to "${backend.url}call/room-1")
        val notification = notifications.single()
        assertEquals("Мама зовёт вас в видеозвонок", notification.extras.getString("android.text"))
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(JitsiCallActivity::class.java.name, intent.component?.className)
        assertEquals("${backend.url}call/room-1", intent.getStringExtra("join_url"))
    }

    @Test
    fun chatMessageMarksUnreadAndOpensTheChat() {
        receive("type" to "chat_message", "sender_id" to "7", "sender_name" to "Мама", "text" to "Ужин готов")
        // The sender id arrives as text and is parsed, so "7" marks member 7 as unread.
        assertEquals(setOf(7), store.unreadChatMemberIds)
        val notification = notifications.single()
        assertEquals("Сообщение от Мама", notification.extras.getString("android.title"))
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, intent.component?.className)
        assertEquals(7, intent.getIntExtra("member_id", -1))
    }

    @Test
    fun incompleteMessagesAreIgnored() {
        // Each of these pushes has a fault: no join_url, no text, or a sender id that is not a
        // number. Each is dropped without a notification or an unread mark.
        receive("type" to "incoming_call", "caller_name" to "Мама")
        receive("type" to "chat_message", "sender_id" to "7", "sender_name" to "Мама")
        receive("type" to "chat_message", "sender_id" to "мама", "sender_name" to "Мама", "text" to "Ужин")
        assertTrue(notifications.isEmpty())
        assertTrue(store.unreadChatMemberIds.isEmpty())
    }

    @Test
    fun newTokenIsUploadedForTheSession() {
        otherDevice("Мама", "SUN123", create = true)
        val petya = signIn("Петя", "SUN123")
        service.onNewToken("token-petya")
        // The token reaches the backend under Петя's member id and is also kept in the session
        // store.
        await("token uploaded") { backend.members.getValue(petya.member_id).pushToken == "token-petya" }
        assertEquals("token-petya", store.pushToken)
    }
}
