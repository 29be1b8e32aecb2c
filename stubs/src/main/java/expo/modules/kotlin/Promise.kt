// Stand-in for the Expo module runtime's Promise (expo-modules-core): keeps the first answer given,
// as JavaScript would see it.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

class Promise {
  @Volatile var settled = false
    private set
  var value: Any? = null
    private set
  var error: CodedException? = null
    private set

  fun resolve(value: Any? = null) = settle(value, null)

  fun reject(code: String, message: String?, cause: Throwable?) = reject(CodedException(code, message, cause))

  fun reject(exception: CodedException) = settle(null, exception)

  @Synchronized
  private fun settle(value: Any?, error: CodedException?) {
    if (settled) return
    this.value = value
    this.error = error
    settled = true
  }
}
