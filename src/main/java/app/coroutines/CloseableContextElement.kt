package app.coroutines

import java.io.Closeable

/**
 * Context element base class that can be closed.
 */
abstract class CloseableContextElement : ContextElementBase(), Closeable, AutoCloseable
