/*
 * Activity that hosts the React Native component "main". It builds its own delegate, changes how
 * back is handled on older Android, and starts without restoring saved state.
 */
package ru.quaberen.control.stand

import android.os.Build
import android.os.Bundle

import com.facebook.react.n_2
import com.facebook.react.q_2
import com.facebook.react.defaults.a_2
import com.facebook.react.defaults.b_2

import oa.o_2

class MainActivity : n_2() {

  /**
   * Возвращает имя основного компонента React Native, связанного с этой Activity.
   */
  protected fun getMainComponentName(): String = "main"

  /**
	* Возвращает делегат, который настраивает React для этой Activity
	*/
  override fun createReactActivityDelegate(): q_2 {
    val reactLibrary = o_2.l
    // The delegate wraps an anonymous b_2 built from this Activity, the name "main" and the result
    // of a_2.a().
    return o_2(
      this,
      true,
      object : b_2(this, getMainComponentName(), a_2.a()) {}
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
    Zb.d_2.a.k(this)
    // Zb.d_2.a.k(this) is called before super.onCreate, so it runs before the superclass sets up
    // the Activity.
    super.onCreate(null)
  }
}
