// Stand-in for Firebase's Provider; get() gives the provided value.
package com.google.firebase.inject

/**
 * Untyped here; Firebase's Provider<T> is generic in its value.
 */
fun interface Provider {
    fun get(): Any?
}
