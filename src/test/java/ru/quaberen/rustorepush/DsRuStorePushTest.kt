/*
 * DsRuStorePush and DsRuStoreMessagingService through the started app: Google services, the
 * RuStore SDK's state and the device's RuStore app, tokens, and incoming messages.
 */
package ru.quaberen.rustorepush

import android.app.Notification
import android.app.NotificationManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

import ru.quaberen.control.stand.Device
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

import java.util.UUID

/**
 * Each test boots a new Device. The packages it installs are what the module sees on the device.
 */
@RunWith(RobolectricTestRunner::class)
class DsRuStorePushTest {
  private val device = Device().boot()

  private fun call(function: String) = device.call("DsRuStorePush", function)

  @Test
  fun hasGoogleServicesWhenInstalledAndEnabled() {
    // At boot Google services are not installed. Once installed but disabled they still count as
    // absent.
    assertEquals(false, call("hasGoogleServices").value)
    device.install("com.google.android.gms", enabled = false)
    assertEquals(false, call("hasGoogleServices").value)
    device.install("com.google.android.gms")
    assertEquals(true, call("hasGoogleServices").value)
  }

  @Test
  fun availabilityAndTokensFollowTheDevice() {
    // The SDK counts as configured from boot. Without the RuStore app it is not available, and
    // getToken rejects with that message.
    assertEquals(true, call("isConfigured").value)
    assertEquals(false, call("isAvailable").value)
    val failure = call("getToken").error!!
    assertEquals("ERR_RUSTORE_TOKEN" to "RuStorePushClientException", failure.code to failure.message)

    // With the RuStore app installed, getToken returns the same token each time until deleteToken,
    // and then a new one.
    device.install("ru.vk.store")
    assertEquals(true, call("isAvailable").value)
    val token = call("getToken").value as String
    assertEquals(token, call("getToken").value)
    assertTrue(call("deleteToken").isSettled)
    assertNotEquals(token, call("getToken").value)
  }

  @Test
  fun withoutTheSdkNothingReachesIt() {
    // Clearing RuStorePushClient's static context makes the SDK look uninitialized even with the
    // store installed. In that state deleteToken resolves with null instead of rejecting.
    ReflectionHelpers.setStaticField(RuStorePushClient::class.java, "context", null)
    device.install("ru.vk.store")
    assertEquals(false, call("isConfigured").value)
    assertEquals(false, call("isAvailable").value)
    assertEquals("ERR_RUSTORE_TOKEN", call("getToken").error?.code)
    val deleted = call("deleteToken")
    assertTrue(deleted.isSettled)
    assertNull(deleted.value)
  }

  @Test
  fun newTokensReachJsAndStayPendingUntilCleared() {
    // The service is built directly, as the system would start it, outside any module call.
    val service = Robolectric.buildService(DsRuStoreMessagingService::class.java).create().get()
    service.onNewToken("t1")
    // While the host lives, the token reaches JS as an onNewToken event.
    assertEquals(listOf("onNewToken" to mapOf("token" to "t1")), device.host.events)
    // Once the host is destroyed, t2 sends no event but stays pending in storage, replacing t1. It
    // is read back after the restart until it is cleared.
    device.host.destroy()
    service.onNewToken("t2")
    assertEquals(1, device.host.events.size)
    device.host.start()
    assertEquals("t2", call("pendingToken").value)
    call("clearPendingToken")
    assertNull(call("pendingToken").value)
  }

  @Test
  fun anIncomingMessageShowsAsANotification() {
    val service = Robolectric.buildService(DsRuStoreMessagingService::class.java).create().get()
    // The data holds "google.message_id" and "from" besides the title and body. Even so, the tag
    // comes from the message's own id "m1".
    val data = mapOf("title" to "Заявка", "body" to "Принята", "google.message_id" to "forged", "from" to "x")
    service.onMessageReceived(RemoteMessage("m1", 1, 60, "c", data))
    // A message without an id is shown with a random UUID tag. UUID.fromString throws if the tag
    // has any other form.
    service.onMessageReceived(RemoteMessage(null, 0, 0, null, data))
    val shown = device.app.getSystemService(NotificationManager::class.java)!!.activeNotifications
    val tags = shown.map { it.tag }
    assertTrue("m1" in tags)
    UUID.fromString(tags.single { it != "m1" })
    // Both notifications take their title and text from the data's title and body.
    for (n in shown) {
      assertEquals("Заявка", n.notification.extras.getString(Notification.EXTRA_TITLE))
      assertEquals("Принята", n.notification.extras.getString(Notification.EXTRA_TEXT))
    }
  }
}
