// Stand-in for AndroidX CredentialManagerCallback (androidx.credentials.c_2); i(e) is onError.
package androidx.credentials

fun interface c_2<E> {
    fun i(e: E)
}
