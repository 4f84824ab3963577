/*
 * Turns an incoming RuStore push into the bundle shape of a Firebase message, passes it to the
 * expo-notifications delegate, and forwards new tokens to DsRuStoreTokens.
 */
package ru.quaberen.rustorepush

import android.os.Bundle

import com.google.firebase.messaging.T_2

import expo.modules.notifications.service.delegates.FirebaseMessagingDelegate

import java.util.UUID

import yh.b_2

import zh.a_2

/**
 * Входящий push RuStore. Делегирует в [FirebaseMessagingDelegate] expo-notifications.
 */
class DsRuStoreMessagingService : a_2() {
  override fun onMessageReceived(message: b_2) {
    val bundle = Bundle()
    for ((k, v) in message.b()) {
      // Reserved keys from the payload are dropped, so they cannot override the google.* fields
      // written below.
      if (k.startsWith("google.") || k.startsWith("gcm.") || k == "from" || k == "message_type") {
        continue
      }
      bundle.putString(k, v)
    }
    // Any positive d() counts as high priority, and zero or less as normal; delivered and original
    // priority get the same value.
    val delivered = if (message.d() > 0) "high" else "normal"
    val messageId = message.c() ?: UUID.randomUUID().toString()
    bundle.putString("google.message_id", messageId)
    bundle.putString("google.delivered_priority", delivered)
    bundle.putString("google.original_priority", delivered)
    // The sent time is the local time of receipt.
    bundle.putLong("google.sent_time", System.currentTimeMillis())
    if (message.e() > 0) {
      bundle.putInt("google.ttl", message.e())
    }
    message.a()?.let { bundle.putString("collapse_key", it) }

    FirebaseMessagingDelegate(applicationContext).onMessageReceived(T_2(bundle))
  }

  override fun onNewToken(token: String) {
    DsRuStoreTokens.publish(applicationContext, token)
  }

  override fun onError(errors: List<xh.a_2>) {
    // Ошибки не обрабатываются.
  }
}
