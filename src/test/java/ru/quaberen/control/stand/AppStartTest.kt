/*
 * App start through the device's boot: MainApplication, MainActivity and the React host with the
 * three modules; back on both sides of API 30.
 */
package ru.quaberen.control.stand

import android.content.res.Configuration
import android.os.Build

import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.splashscreen.SplashScreenManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Each test boots its own Device, then checks what the boot left in the framework statics and in
 * the activity.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsTheAppWithItsModules() {
    val device = Device().boot()
    val activity = device.activity.get()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertSame(device.app, ApplicationLifecycleDispatcher.application)
    // Two reads of reactHost return the same instance, so the host is built once and not on every
    // access.
    assertSame(device.app.reactHost, device.app.reactHost)
    assertSame(activity, SplashScreenManager.activity)
    assertTrue(activity.isResumed)
    // The keys are compared as a list, so the test checks both which modules the host holds and
    // their order.
    assertEquals(listOf("DsMedia", "DsUploader", "DsRuStorePush"), device.host.modules.keys.toList())

    // This is a copy of the current configuration, so assertSame proves the dispatcher got exactly
    // the object handed to onConfigurationChanged.
    val config = Configuration(device.app.resources.configuration)
    device.app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.configuration)
  }

  @Test
  fun backMovesTheTaskToBackOnlyUpToApi30() {
    val old = Device().boot().activity.get()
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is forced to R (API 30) only around the back press. The finally block puts the real
    // value back even if onBackPressed throws, so later code sees the runner's level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      @Suppress("DEPRECATION") old.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // At API 30 a back press sends the task to the back and keeps the activity alive.
    assertTrue(shadowOf(old).isTaskMovedToBack)
    assertFalse(old.isFinishing)

    // A fresh device at the runner's own SDK level. The test expects that level to be above 30,
    // where back finishes the activity instead.
    val current = Device().boot().activity.get()
    @Suppress("DEPRECATION") current.onBackPressed()
    assertFalse(shadowOf(current).isTaskMovedToBack)
    assertTrue(current.isFinishing)
  }
}
