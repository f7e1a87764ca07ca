// Stand-in for AndroidX AbstractResolvableFuture (also named executors.ResultFuture); its value is set through futures.FutureBase.atomicHelper.
package completion

open class PendingFuture {
    /** null while pending, then the result, futures.FutureBase.NULL_VALUE or a futures.FutureFailure. */
    @Volatile
    @JvmField
    var value: Any? = null
}
