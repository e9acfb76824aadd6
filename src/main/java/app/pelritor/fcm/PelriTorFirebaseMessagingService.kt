/*
 * Handles push-service callbacks. A new token is passed to the repository on an IO coroutine.
 * Incoming data messages are routed by their "type" field to an incoming-call notification or a
 * chat notification. Messages of any other type, or with required fields missing or blank, are
 * ignored.
 */
package app.pelritor.fcm

import app.pelritor.NotificationHelper
import app.pelritor.data.PelriTorRepository
import app.pelritor.data.SessionStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PelriTorFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The save runs in a new CoroutineScope that is not tied to the service, and runCatching
        // discards any exception it throws.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                PelriTorRepository(applicationContext).savePushToken(token)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        when (message.data["type"].orEmpty()) {
            "incoming_call" -> {
                val callerName = message.data["caller_name"].orEmpty()
                val joinUrl = message.data["join_url"].orEmpty()
                // Both fields must be non-blank; otherwise no call notification is shown.
                if (callerName.isNotBlank() && joinUrl.isNotBlank()) {
                    NotificationHelper.showIncomingCallNotification(
                        context = applicationContext,
                        callerName = callerName,
                        joinUrl = joinUrl,
                    )
                }
            }

            "chat_message" -> {
                // A missing or non-numeric sender_id ends handling, with no unread mark and no
                // notification.
                val senderId = message.data["sender_id"]?.toIntOrNull() ?: return
                val senderName = message.data["sender_name"].orEmpty()
                val text = message.data["text"].orEmpty()
                if (senderName.isNotBlank() && text.isNotBlank()) {
                    // The sender is marked unread before the notification is shown, and only when
                    // both the name and the text are present.
                    SessionStore(applicationContext).markChatUnread(senderId)
                    NotificationHelper.showChatNotification(
                        context = applicationContext,
                        senderId = senderId,
                        senderName = senderName,
                        text = text,
                    )
                }
            }
        }
    }
}
