/*
 * Activity that hosts the React Native component "main". It builds its own delegate, changes how
 * back is handled on older Android, and starts without restoring saved state.
 */
package ru.quaberen.control.stand

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * Возвращает имя основного компонента React Native, связанного с этой Activity.
   */
  protected fun getMainComponentName(): String = "main"

  /**
	* Возвращает делегат, который настраивает React для этой Activity
	*/
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // The delegate wraps an anonymous DefaultReactActivityDelegate built from this Activity, the
    // name "main" and DefaultNewArchitectureEntryPoint.fabricEnabled.
    return ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.fabricEnabled) {}
    )
  }

  override fun invokeDefaultOnBackPressed() {
    // On API 30 and below, back first tries to move the task to the background without finishing
    // it. The default handling runs only if moveTaskToBack returns false.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // API 30 и ниже — переопределяем только то, что нужно
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Сохранённое состояние намеренно не передаётся в super
    SplashScreenManager.registerOnActivity(this)
    // The splash screen is registered before super.onCreate, so it runs before the superclass sets
    // up the Activity.
    super.onCreate(null)
  }
}
