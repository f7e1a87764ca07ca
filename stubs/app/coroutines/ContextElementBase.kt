// Stand-in for kotlinx ExecutorCoroutineDispatcher's base; it is a kotlinx.coroutines.CoroutineDispatcher.
package app.coroutines

abstract class ContextElementBase : kotlinx.coroutines.CoroutineDispatcher()
