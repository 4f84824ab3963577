/*
 * Application that provides the React host used by the app. On startup it configures the default
 * React setup with STABLE, then calls H_2.a and a_2.b. Configuration changes are passed on to
 * a_2.c.
 */
package ru.quaberen.control.stand

import Kc.h_2

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.H_2
import com.facebook.react.g_2
import com.facebook.react.s_2
import com.facebook.react.v_2

import oa.a_2

import p5.d_2

class MainApplication : Application(), s_2 {

  override val reactHost: v_2 by h_2.b {
    oa.h_2.b(applicationContext, g_2(this).a())
  }

  override fun onCreate() {
    super.onCreate()
    com.facebook.react.defaults.a_2.a.e(
        try {
          // Both branches yield STABLE; the catch only applies if the enum lacks that constant.
          d_2.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          d_2.STABLE
        }
      )
    H_2.a(this)
    a_2.b(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    a_2.c(this, newConfig)
  }
}
