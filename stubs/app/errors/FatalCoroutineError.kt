// Stand-in for kotlinx CoroutinesInternalError; a java.lang.Error with message and cause.
package app.errors

class FatalCoroutineError(message: String, cause: Throwable) : Error(message, cause)
