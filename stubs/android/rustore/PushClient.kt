/*
 * Stand-in for the RuStore push SDK's client (a push service that can't be had here). It is
 * initialized at start by RuStorePushInitProvider from the manifest's project id, as the SDK's
 * auto-init does. Push is available when the RuStore app is installed and enabled on the device;
 * the token is issued by this stand-in, kept in the app's storage, and stays until deleted.
 */
package ru.rustore.sdk.pushclient

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException

import java.util.UUID

object RuStorePushClient {
  private const val RUSTORE_PACKAGE = "ru.vk.store"
  private var context: Context? = null

  /** Without a project id the client stays uninitialized. */
  fun init(context: Context, projectId: String) {
    if (projectId.isNotBlank()) this.context = context.applicationContext
  }

  fun isInitialized(): Boolean = context != null

  fun checkPushAvailability(): Task<FeatureAvailabilityResult> = Task.of {
    try {
      requireAvailable()
      FeatureAvailabilityResult.Available
    } catch (e: RuStorePushClientException) {
      FeatureAvailabilityResult.Unavailable(e)
    }
  }

  fun getToken(): Task<String> = Task.of {
    val prefs = requireAvailable()
    prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
      prefs.edit().putString("token", it).commit()
    }
  }

  fun deleteToken(): Task<Unit> = Task.of<Unit> { requireAvailable().edit().remove("token").commit() }

  private fun requireAvailable() = checkNotNull(context) { "RuStorePushClient is not initialized" }.let {
    val enabled = try {
      it.packageManager.getApplicationInfo(RUSTORE_PACKAGE, 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
    if (!enabled) throw RuStorePushClientException("RuStore is not installed")
    it.getSharedPreferences("rustore-push-client", Context.MODE_PRIVATE)
  }
}

/** Initializes the client when the app's process starts, from the manifest's project id. */
class RuStorePushInitProvider : ContentProvider() {
  override fun onCreate(): Boolean {
    val ctx = context ?: return false
    val meta = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA).metaData
    meta?.getString("ru.rustore.sdk.pushclient.project_id")?.let { RuStorePushClient.init(ctx, it) }
    return true
  }

  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
