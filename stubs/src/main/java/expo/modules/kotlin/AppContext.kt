// Stand-in for the Expo module runtime's AppContext (expo-modules-core): it creates the modules
// named in expo-module.config.json, calls their functions by name with JSON-like arguments
// (Map, List, Number, String, Boolean, null) converted to the declared types, hands every event to
// a listener and delivers new intents and the activity's destruction.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.UnexpectedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import org.json.JSONObject
import java.io.File
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlin.reflect.javaType

class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity?,
  configFile: File = File("expo-module.config.json")
) {
  var eventListener: ((module: String, event: String, body: Bundle?) -> Unit)? = null

  val modules: Map<String, Pair<Module, ModuleDefinitionData>>

  init {
    val names = JSONObject(configFile.readText()).getJSONObject("android").getJSONArray("modules")
    modules = (0 until names.length()).associate { i ->
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      definition.name to (module to definition)
    }
  }

  fun sendEvent(module: Module, name: String, body: Bundle?) {
    val moduleName = modules.entries.first { it.value.first === module }.key
    eventListener?.invoke(moduleName, name, body)
  }

  @OptIn(ExperimentalStdlibApi::class)
  fun call(moduleName: String, functionName: String, args: List<Any?> = emptyList()): Promise {
    val promise = Promise()
    try {
      val definition = modules[moduleName]?.second
        ?: throw CodedException("ERR_MODULE_NOT_FOUND", "Module '$moduleName' not found", null)
      val function = definition.functions[functionName]
        ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "Function '$moduleName.$functionName' not found", null)
      val given = args.iterator()
      // An argument that JavaScript leaves out becomes null here, and any extra arguments are
      // ignored; expo-modules-core instead rejects a call with too few arguments for its
      // non-optional parameters.
      val params = function.parameterTypes.map { type ->
        if (type.classifier == Promise::class) promise else convert(if (given.hasNext()) given.next() else null, type.javaType)
      }
      val result = function.body(params)
      if (Promise::class !in function.parameterTypes.map { it.classifier }) {
        promise.resolve(result.takeUnless { it == Unit })
      }
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Exception) {
      promise.reject(UnexpectedException(e))
    }
    return promise
  }

  fun onNewIntent(intent: Intent) = modules.values.forEach { (_, definition) -> definition.onNewIntent.forEach { it(intent) } }

  fun onActivityDestroys() = modules.values.forEach { (_, definition) -> definition.onActivityDestroys.forEach { it() } }

  private fun convert(value: Any?, type: Type): Any? = when {
    value == null -> null
    type is WildcardType -> convert(value, type.upperBounds[0])
    // In this stub, every parameterized type is filled as a list, converting each element by its
    // first type argument. A Map parameter therefore fails the cast, and the call is rejected as
    // unexpected. expo-modules-core instead converts a JavaScript object into a Map argument.
    type is ParameterizedType -> (value as List<*>).map { convert(it, type.actualTypeArguments[0]) }
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as Number).toLong()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
    type is Class<*> && Record::class.java.isAssignableFrom(type) -> {
      val map = value as Map<*, *>
      type.getDeclaredConstructor().newInstance().also { record ->
        type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }.forEach { field ->
          val key = field.getAnnotation(Field::class.java)!!.key.ifEmpty { field.name }
          if (map.containsKey(key)) {
            field.isAccessible = true
            field.set(record, convert(map[key], field.genericType))
          }
        }
      }
    }
    else -> value
  }
}
