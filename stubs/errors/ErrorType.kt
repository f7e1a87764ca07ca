// Stand-in for AndroidX ClearCredentialException (errors.ErrorType) and its unknown-failure case (errors.CredentialFailure); java.lang.Exception subclasses.
package errors

open class ErrorType(message: String?) : Exception(message)

class CredentialFailure(message: String?) : ErrorType(message)
