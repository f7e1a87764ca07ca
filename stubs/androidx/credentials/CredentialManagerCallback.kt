// Stand-in for AndroidX CredentialManagerCallback: told a credential call's result or error.
package androidx.credentials

interface CredentialManagerCallback<R, E : Throwable> {
    /**
     * Here onResult has an empty default and onError has none; AndroidX has it the other way
     * round.
     */
    fun onResult(result: R) {}

    fun onError(e: E)
}
