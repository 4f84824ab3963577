/*
 * Stand-in for expo-modules-core's expo.modules.kotlin: the promise a module settles and the app
 * context it runs in.
 */
package expo.modules.kotlin

import android.content.Context

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)
  fun reject(exception: CodedException)
}

/** What a module sees of the app: its context and the way its events reach JS. */
class AppContext(val reactContext: Context?, internal val emit: (String, Map<String, Any?>) -> Unit)
