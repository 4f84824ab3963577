/*
 * Stand-in for Expo's host side (expo.modules), which is served only as Android sources needing
 * React Native's native code: the React host that creates the registered Expo modules when it
 * starts and lets a caller standing for the JS bundle call their functions and read their events,
 * the activity delegate wrapper, and the application lifecycle dispatcher.
 */
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle

import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The Expo modules that autolinking registers with the host. */
class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packages)
}

class ExpoReactHost(context: Context, private val packages: List<ReactPackage>) : ReactHost {
  /** Every event the modules sent, as (event name, body), in order. */
  val events: MutableList<Pair<String, Map<String, Any?>>> = Collections.synchronizedList(mutableListOf())

  /** The live modules by their JS name. */
  val modules = LinkedHashMap<String, ModuleDefinitionData>()
  private val appContext = AppContext(context) { name, body -> events += name to body }
  private var started = false

  @Synchronized
  override fun start() {
    if (started) return
    started = true
    for (p in packages.filterIsInstance<ExpoModulesPackage>()) {
      for (type in p.modules) {
        val module = type.getDeclaredConstructor().newInstance()
        module.appContext = appContext
        val definition = module.definition()
        modules[definition.name] = definition
        definition.onCreate?.invoke()
      }
    }
  }

  /** Tears the modules down as a reload does; the next start creates them anew. */
  @Synchronized
  fun destroy() {
    modules.values.forEach { it.onDestroy?.invoke() }
    modules.clear()
    started = false
  }

  /**
   * Calls a module function by its JS name with JS values (String, Double, Boolean, Map, null),
   * as the bundle does; the promise settles with what the function gives or throws.
   */
  fun call(module: String, function: String, args: List<Any?>): JsPromise {
    val f = modules[module]?.functions?.get(function)
      ?: throw IllegalArgumentException("Нет функции $module.$function")
    val promise = JsPromise()
    try {
      val js = args.iterator()
      val values = f.argTypes.map { if (it == Promise::class) promise else fromJs(js.next(), it.java) }
      val result = f.body(values.toTypedArray())
      if (Promise::class !in f.argTypes) promise.resolve(result.takeUnless { it == Unit })
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Exception) {
      promise.reject(CodedException("ERR_UNEXPECTED", e.toString(), e))
    }
    return promise
  }

  private fun fromJs(value: Any?, type: Class<*>): Any? = when {
    type.kotlin == Int::class -> (value as Number).toInt()
    type.kotlin == Double::class -> (value as Number).toDouble()
    Record::class.java.isAssignableFrom(type) -> {
      val map = value as Map<*, *>
      val record = type.getDeclaredConstructor().newInstance()
      for (field in type.declaredFields) {
        if (!field.isAnnotationPresent(Field::class.java) || !map.containsKey(field.name)) continue
        field.isAccessible = true
        field.set(record, fromJs(map[field.name], field.type))
      }
      record
    }
    else -> type.kotlin.javaObjectType.cast(value)
  }
}

/** The JS side of a promise: what it settled with, for the caller standing for the bundle. */
class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
    private set
  @Volatile var error: CodedException? = null
    private set

  override fun resolve(value: Any?) = settle { this.value = value }

  override fun reject(exception: CodedException) = settle { error = exception }

  private fun settle(set: () -> Unit) = synchronized(this) {
    if (settled.count > 0) {
      set()
      settled.countDown()
    }
  }

  val isSettled: Boolean get() = settled.count == 0L

  fun await(millis: Long): Boolean = settled.await(millis, TimeUnit.MILLISECONDS)
}

/** Wraps the app's delegate so that Expo's activity hooks run around it. */
class ReactActivityDelegateWrapper(
  activity: Activity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

/** Hands application events to Expo packages: here it keeps what their listeners would get. */
object ApplicationLifecycleDispatcher {
  var application: Application? = null
    private set
  var configuration: Configuration? = null
    private set

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    this.application = application
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    this.application = application
    configuration = newConfig
  }
}
