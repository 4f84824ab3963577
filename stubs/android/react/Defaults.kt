/*
 * Stand-in for React Native's com.facebook.react.defaults: the new architecture's entry point
 * (release level, fabric flag) and the default activity delegate.
 */
package com.facebook.react.defaults

import android.app.Activity

import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /** True once React Native has been loaded with the new architecture. */
  @JvmStatic
  var fabricEnabled: Boolean = false
    private set

  internal fun load() {
    fabricEnabled = true
  }
}

open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
