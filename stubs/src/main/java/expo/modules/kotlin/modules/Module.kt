// Stand-in for the Expo module runtime's Module and its definition DSL (expo-modules-core): only
// the members these modules use.
package expo.modules.kotlin.modules

import android.content.Intent
import android.os.Bundle
import expo.modules.kotlin.AppContext
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle? = null) = appContext.sendEvent(this, name, body)

  // Functions with parameters are member extensions here, so that a lambda without parameters
  // resolves to the builder's own Function first.
  @Suppress("FunctionName", "UNCHECKED_CAST")
  inline fun <R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>())) { body(it[0] as P0) }
  }

  @Suppress("FunctionName", "UNCHECKED_CAST")
  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
  }

  /**
   * Registered as a plain Function, so the body runs inside AppContext.call on the caller's
   * thread, while the Expo runtime runs an AsyncFunction on its own queue.
   */
  @Suppress("FunctionName")
  inline fun <R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    Function(name, body)

  @Suppress("FunctionName")
  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    Function(name, body)
}

class FunctionDefinition(val parameterTypes: List<KType>, val body: (List<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val constants: Map<String, Any?>,
  val functions: Map<String, FunctionDefinition>,
  val onActivityDestroys: List<() -> Unit>,
  val onNewIntent: List<(Intent) -> Unit>
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  /**
   * Without Name() the module is keyed by an empty string, while the Expo runtime falls back to
   * the module class's simple name.
   */
  private var name = ""
  private val events = mutableListOf<String>()
  private val constants = mutableMapOf<String, Any?>()
  @PublishedApi internal val functions = mutableMapOf<String, FunctionDefinition>()
  private val onActivityDestroys = mutableListOf<() -> Unit>()
  private val onNewIntent = mutableListOf<(Intent) -> Unit>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun Constants(vararg pairs: Pair<String, Any?>) { constants += pairs }
  fun OnActivityDestroys(body: () -> Unit) { onActivityDestroys += body }
  fun OnNewIntent(body: (Intent) -> Unit) { onNewIntent += body }

  // A Function answers with its return value; an AsyncFunction answers through its Promise
  // parameter. The host tells them apart by that parameter, so both are kept the same way.
  fun <R> Function(name: String, body: () -> R) {
    functions[name] = FunctionDefinition(emptyList()) { body() }
  }

  fun build() = ModuleDefinitionData(name, events, constants, functions, onActivityDestroys, onNewIntent)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
