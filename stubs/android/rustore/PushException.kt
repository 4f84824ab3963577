/*
 * Stand-in for the RuStore push SDK's client exception.
 */
package ru.rustore.sdk.pushclient.messaging.exception

open class RuStorePushClientException(message: String?) : RuntimeException(message)
