// Stand-in for kotlin's createFailure; hands on to kotlin.Result.failure.
package app.result

object Failures {
    @JvmStatic
    fun create(exception: Throwable): Result<Nothing> = Result.failure(exception)
}
