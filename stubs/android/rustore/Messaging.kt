/*
 * Stand-in for the RuStore push SDK's messaging service: the push service hands it messages,
 * new tokens and errors.
 */
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

abstract class RuStoreMessagingService : Service() {
  open fun onMessageReceived(message: RemoteMessage) {}

  open fun onNewToken(token: String) {}

  open fun onError(errors: List<RuStorePushClientException>) {}

  override fun onBind(intent: Intent?): IBinder? = null
}
