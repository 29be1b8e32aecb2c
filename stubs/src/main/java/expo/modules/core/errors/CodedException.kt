// Stand-in for expo-modules-core's legacy coded exception: only the members these modules use.
package expo.modules.core.errors

open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  open val code: String
    get() = "ERR_UNSPECIFIED"
}
