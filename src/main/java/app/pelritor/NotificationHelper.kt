/*
 * Builds and posts high-importance notifications for incoming calls and chat messages. Each public
 * method gathers the texts, the numeric id and the tap intent, then hands them to show. show makes
 * sure the channel exists, wraps the intent in an immutable PendingIntent and posts the
 * notification with the channel id as its tag.
 */
package app.pelritor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.pelritor.data.SessionStore

/**
 * Posts the call and chat pushes. Tapping a call opens it the way openCall does; tapping a chat
 * message opens that chat.
 */
object NotificationHelper {
    /**
     * The channel ids also serve as notification tags, so a call and a chat that share a numeric
     * id do not replace each other.
     */
    private const val CALLS_CHANNEL_ID = "incoming_calls"
    private const val CHAT_CHANNEL_ID = "chat_messages"

    fun showIncomingCallNotification(context: Context, callerName: String, joinUrl: String) {
        // The call flow is read from the session when the push arrives and stays fixed in the
        // posted intent.
        val intent = callIntent(context, joinUrl, SessionStore(context).useLegacyCallFlow)
        // The id is the join URL's hash, so a repeated push for the same URL replaces its
        // notification; the same number becomes the PendingIntent request code.
        show(
            context,
            channelId = CALLS_CHANNEL_ID,
            channelName = R.string.incoming_calls_channel_name,
            channelDescription = R.string.incoming_calls_channel_description,
            notificationId = joinUrl.hashCode(),
            title = context.getString(R.string.notification_incoming_call_title),
            body = context.getString(R.string.notification_incoming_call_body, callerName),
            intent = intent,
        )
    }

    fun showChatNotification(context: Context, senderId: Int, senderName: String, text: String) {
        // The id is the sender's id, so a newer message from the same sender replaces the older
        // notification instead of stacking.
        show(
            context,
            channelId = CHAT_CHANNEL_ID,
            channelName = R.string.chat_channel_name,
            channelDescription = R.string.chat_channel_description,
            notificationId = senderId,
            title = context.getString(R.string.chat_notification_title, senderName),
            body = context.getString(R.string.chat_notification_body, text),
            intent = ChatActivity.createIntent(context, senderId, senderName),
        )
    }

    private fun show(
        context: Context,
        channelId: String,
        channelName: Int,
        channelDescription: Int,
        notificationId: Int,
        title: String,
        body: String,
        intent: Intent,
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(channelId, context.getString(channelName), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = context.getString(channelDescription) },
        )
        // The request code is the notification id, giving each call or sender its own
        // PendingIntent. FLAG_UPDATE_CURRENT writes the newest extras into an existing
        // PendingIntent with the same code.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(channelId, notificationId, notification)
    }
}
