// Stand-in for datatransport's EventStore/SynchronizationGuard; keeps persisted events in memory, critical sections run under its monitor.
package app.store

import app.transport.TransportContext
import app.transport.TransportEvent
import java.util.concurrent.Callable

open class EventStore {
    @JvmField val events = ArrayList<Pair<TransportContext, TransportEvent>>()

    @Synchronized
    fun <T> runCriticalSection(section: Callable<T>): T = section.call()
}
