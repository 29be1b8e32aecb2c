// Stand-in for androidx.core's bundleOf (an AAR on Google's repository, not reachable here): puts
// each pair into a Bundle under the type of its value.
package androidx.core.os

import android.os.Bundle
import java.io.Serializable

fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle = Bundle(pairs.size).apply {
  for ((key, value) in pairs) {
    // A Parcelable that isn't Serializable throws here, while androidx's bundleOf stores it with
    // putParcelable.
    when (value) {
      null -> putString(key, null)
      is String -> putString(key, value)
      is Boolean -> putBoolean(key, value)
      is Int -> putInt(key, value)
      is Long -> putLong(key, value)
      is Double -> putDouble(key, value)
      is Bundle -> putBundle(key, value)
      is Serializable -> putSerializable(key, value)
      else -> throw IllegalArgumentException("Illegal value type ${value.javaClass.canonicalName} for key \"$key\"")
    }
  }
}
