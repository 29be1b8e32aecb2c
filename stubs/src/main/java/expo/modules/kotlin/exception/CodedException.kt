// Stand-in for the Expo module runtime's exceptions (expo-modules-core), not served as a jar:
// only the members these modules use.
package expo.modules.kotlin.exception

open class CodedException(code: String?, message: String?, cause: Throwable?) : Exception(message, cause) {
  val code: String = code ?: "ERR_UNSPECIFIED"

  /**
   * The code here is ERR_UNSPECIFIED, while the Expo runtime's constructor without a code infers
   * one from the class name.
   */
  constructor(message: String?, cause: Throwable? = null) : this(null, message, cause)
}

class UnexpectedException(cause: Throwable) : CodedException("ERR_UNEXPECTED", cause.toString(), cause)

class Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost.", null)
}
