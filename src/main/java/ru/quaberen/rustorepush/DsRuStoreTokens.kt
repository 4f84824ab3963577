/*
 * Carries new RuStore push tokens from DsRuStoreMessagingService to JS. A token is handed to the
 * module's sink while the module lives, and is kept as pending in the app's storage, so that it
 * outlives the process, until JS clears it.
 */
package ru.quaberen.rustorepush

import android.content.Context

object DsRuStoreTokens {
  private const val PREFS = "ds-rustore-push"
  private const val KEY = "pending_token"

  /**
   * Volatile, so a sink set or cleared on the JS thread is seen at once by the service's thread.
   */
  @Volatile
  private var sink: ((String) -> Unit)? = null

  fun setSink(sink: ((String) -> Unit)?) {
    this.sink = sink
  }

  fun publish(ctx: Context, token: String) {
    prefs(ctx).edit().putString(KEY, token).commit()
    sink?.invoke(token)
  }

  fun pending(ctx: Context): String? = prefs(ctx).getString(KEY, null)

  fun clearPending(ctx: Context) {
    prefs(ctx).edit().remove(KEY).commit()
  }

  private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
