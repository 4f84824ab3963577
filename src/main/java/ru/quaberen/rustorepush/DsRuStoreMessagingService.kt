/*
 * Turns an incoming RuStore push into the bundle shape of a Firebase message, passes it to the
 * expo-notifications delegate, and forwards new tokens to DsRuStoreTokens.
 */
package ru.quaberen.rustorepush

import android.os.Bundle

import expo.modules.notifications.service.delegates.FirebaseMessagingDelegate

import java.util.UUID

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

/**
 * Входящий push RuStore. Делегирует в [FirebaseMessagingDelegate] expo-notifications.
 */
class DsRuStoreMessagingService : RuStoreMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val bundle = Bundle()
    for ((k, v) in message.data) {
      // Reserved keys from the payload are dropped, so they cannot override the google.* fields
      // written below.
      if (k.startsWith("google.") || k.startsWith("gcm.") || k == "from" || k == "message_type") {
        continue
      }
      bundle.putString(k, v)
    }
    // Any positive priority counts as high priority, and zero or less as normal; delivered and original
    // priority get the same value.
    val delivered = if (message.priority > 0) "high" else "normal"
    val messageId = message.messageId ?: UUID.randomUUID().toString()
    bundle.putString("google.message_id", messageId)
    bundle.putString("google.delivered_priority", delivered)
    bundle.putString("google.original_priority", delivered)
    // The sent time is the local time of receipt.
    bundle.putLong("google.sent_time", System.currentTimeMillis())
    if (message.ttl > 0) {
      bundle.putInt("google.ttl", message.ttl)
    }
    message.collapseKey?.let { bundle.putString("collapse_key", it) }

    FirebaseMessagingDelegate(applicationContext).onMessageReceived(com.google.firebase.messaging.RemoteMessage(bundle))
  }

  override fun onNewToken(token: String) {
    DsRuStoreTokens.publish(applicationContext, token)
  }

  override fun onError(errors: List<RuStorePushClientException>) {
    // Ошибки не обрабатываются.
  }
}
