// Stand-in for the Callable a Firebase task loader runs; load() gives the task's result.
package loaders

fun interface SyncTaskHolder {
    fun load(): Any?
}
