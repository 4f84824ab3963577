/*
 * Stand-in for expo-splash-screen's SplashScreenManager: it keeps the activity whose splash screen
 * shows until the app hides it.
 */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
