/*
 * Stand-in for expo-notifications' FirebaseMessagingDelegate: it presents an incoming message as a
 * notification with the title and body of its data.
 */
package expo.modules.notifications.service.delegates

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import com.google.firebase.messaging.RemoteMessage

class FirebaseMessagingDelegate(private val context: Context) {
  /**
   * Only posts the notification; unlike expo-notifications, the app's received-notification
   * listeners are never told.
   */
  fun onMessageReceived(remoteMessage: RemoteMessage) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    manager.createNotificationChannel(NotificationChannel(CHANNEL, "Уведомления", NotificationManager.IMPORTANCE_DEFAULT))
    val data = remoteMessage.data
    val notification = Notification.Builder(context, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(data["title"])
      .setContentText(data["body"])
      .build()
    manager.notify(remoteMessage.messageId, 0, notification)
  }

  companion object {
    const val CHANNEL = "expo-notifications"
  }
}
