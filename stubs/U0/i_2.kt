// Stand-in for GMS TaskCompletionSource (U0.i_2) and the OnSuccessListener (U0.e) / OnFailureListener (U0.d_2) interfaces; i_2 is completion.CompletionCallback.
package U0

typealias i_2 = completion.CompletionCallback

fun interface e<T> {
    fun h(result: T?)
}

fun interface d_2 {
    fun g(exception: Exception)
}
