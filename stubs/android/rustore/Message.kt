/*
 * Stand-in for the RuStore push SDK's incoming message.
 */
package ru.rustore.sdk.pushclient.messaging.model

data class RemoteMessage(
  val messageId: String?,
  val priority: Int,
  val ttl: Int,
  val collapseKey: String?,
  val data: Map<String, String>,
)
