/*
 * Exposes RuStore push client calls to JavaScript as the DsRuStorePush module. While the module
 * exists, tokens given to the DsRuStoreTokens sink are emitted as onNewToken events. The sink is
 * cleared on destroy. Each async call first checks initialization, so an uninitialized SDK yields
 * false, null or a rejection instead of an SDK call.
 */
package ru.quaberen.rustorepush

import android.content.Context
import android.content.pm.PackageManager

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.OnFailureListener
import ru.rustore.sdk.core.tasks.OnSuccessListener
import ru.rustore.sdk.pushclient.RuStorePushClient

class DsRuStorePushModule : Module() {

  /**
   * Resolved on every access, so ctx throws once the React context is gone and the calling
   * function fails instead of returning.
   */
  private val ctx: Context
    get() = appContext.reactContext ?: throw IllegalStateException("Нет контекста приложения")

  /**
   * Any Throwable from the SDK check counts as not initialized, so callers never see it.
   */
  private fun initialized(): Boolean = try {
    RuStorePushClient.isInitialized()
  } catch (_: Throwable) {
    false
  }

  override fun definition() = ModuleDefinition {
    Name("DsRuStorePush")

    Events("onNewToken")

    OnCreate {
      DsRuStoreTokens.setSink { token ->
        sendEvent("onNewToken", mapOf("token" to token))
      }
    }

    OnDestroy {
      DsRuStoreTokens.setSink(null)
    }

    Function("hasGoogleServices") {
      // A missing package gives false, and an installed but disabled one also gives false through
      // enabled.
      try { ctx.packageManager.getApplicationInfo("com.google.android.gms", 0).enabled }
      catch (_: PackageManager.NameNotFoundException) { false }
    }

    Function("isConfigured") { initialized() }

    AsyncFunction("isAvailable") { promise: Promise ->
      if (!initialized()) { promise.resolve(false); return@AsyncFunction }
      // Failure resolves false instead of rejecting, so JavaScript always receives a boolean.
      RuStorePushClient.checkPushAvailability()
        .addOnSuccessListener(object : OnSuccessListener<FeatureAvailabilityResult> { override fun onSuccess(result: FeatureAvailabilityResult) { promise.resolve(result is FeatureAvailabilityResult.Available) } })
        .addOnFailureListener(object : OnFailureListener { override fun onFailure(t: Throwable) { promise.resolve(false) } })
    }

    AsyncFunction("getToken") { promise: Promise ->
      if (!initialized()) { promise.reject(RuStoreTokenException("SDK не инициализирован")); return@AsyncFunction }
      RuStorePushClient.getToken()
        .addOnSuccessListener(object : OnSuccessListener<String> { override fun onSuccess(token: String) { promise.resolve(token) } })
        .addOnFailureListener(object : OnFailureListener { override fun onFailure(t: Throwable) { promise.reject(RuStoreTokenException(t.javaClass.simpleName)) } })
    }

    AsyncFunction("deleteToken") { promise: Promise ->
      if (!initialized()) { promise.resolve(null); return@AsyncFunction }
      // Both success and failure resolve null, so callers cannot tell whether the token was
      // deleted.
      RuStorePushClient.deleteToken()
        .addOnSuccessListener(object : OnSuccessListener<Unit> { override fun onSuccess(result: Unit) { promise.resolve(null) } })
        .addOnFailureListener(object : OnFailureListener { override fun onFailure(t: Throwable) { promise.resolve(null) } })
    }

    Function("pendingToken") { DsRuStoreTokens.pending(ctx) }

    Function("clearPendingToken") { DsRuStoreTokens.clearPending(ctx) }
  }
}
