// Stand-in for AndroidX ClearCredentialException and its unknown-failure case; java.lang.Exception subclasses.
package androidx.credentials.exceptions

open class ClearCredentialException(message: String?) : Exception(message)

class ClearCredentialUnknownException(message: String?) : ClearCredentialException(message)
