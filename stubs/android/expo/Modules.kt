/*
 * Stand-in for expo-modules-core's Module and the ModuleDefinition DSL that the app's modules use:
 * Name, Events, OnCreate, OnDestroy, Function and AsyncFunction with typed arguments, of which a
 * trailing Promise is handed in by the host rather than taken from JS.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.emit(name, body)
  }
}

class FunctionDefinition(val argTypes: List<KClass<*>>, val body: (Array<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val functions: Map<String, FunctionDefinition>,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  @PublishedApi internal val functions = LinkedHashMap<String, FunctionDefinition>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  /**
   * Only a body with no arguments is accepted here, while expo-modules-core's Function also takes
   * typed arguments; the AsyncFunction overloads below likewise stop at three arguments, fewer
   * than the library allows.
   */
  inline fun <R> Function(name: String, crossinline body: () -> R) {
    functions[name] = FunctionDefinition(emptyList()) { body() }
  }

  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) {
    functions[name] = FunctionDefinition(emptyList()) { body() }
  }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionDefinition(listOf(P0::class)) { body(it[0] as P0) }
  }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionDefinition(listOf(P0::class, P1::class)) { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = FunctionDefinition(listOf(P0::class, P1::class, P2::class)) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }
  }

  fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, functions)
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
