/*
 * Stand-in for the React Native runtime (com.facebook.react), whose Android library needs native
 * code that can't load here: the activity, its delegate, the application and host types and the
 * entry point, with only the members the app calls. There is no JavaScript engine: the host
 * (expo.modules.ExpoReactHost) is what a JS bundle would talk to.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

/** A set of native modules that a host registers; ExpoModulesPackage is the one the app has. */
interface ReactPackage

interface ReactHost {
  /** Starts the host and creates its modules; a second call does nothing. */
  fun start()
}

interface ReactApplication {
  val reactHost: ReactHost
}

object ReactNativeApplicationEntryPoint {
  /** Loads React Native for the application: here it turns on the new architecture's entry point. */
  @JvmStatic
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}

/** Runs the React app of an activity: onCreate starts the application's React host. */
open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactHost.start()
  }
}

/** Activity hosting a React component; with no JS back handler, back takes the default path. */
open class ReactActivity : Activity() {
  private val reactActivityDelegate: ReactActivityDelegate by lazy { createReactActivityDelegate() }

  protected open fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegate(this, null)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactActivityDelegate.onCreate(savedInstanceState)
  }

  @Deprecated("Back goes through invokeDefaultOnBackPressed")
  override fun onBackPressed() {
    invokeDefaultOnBackPressed()
  }

  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
