// Stand-in for datatransport's DefaultScheduler and its persist-in-critical-section callable; events go to app.store.EventStore.
package app.scheduler

import app.delivery.DefaultBackend
import app.store.EventStore
import app.transport.TransportContext
import app.transport.TransportEvent
import java.util.concurrent.Callable
import java.util.logging.Logger

class EventScheduler(@JvmField val backendRegistry: Map<String, DefaultBackend>, @JvmField val guard: EventStore) {
    companion object {
        @JvmField
        val logger: Logger = Logger.getLogger("TransportRuntime.DefaultScheduler")
    }
}

class SchedulerCallback(
    private val scheduler: EventScheduler,
    private val context: TransportContext,
    private val event: Any,
    private val kind: Int,
) : Callable<Any?> {
    override fun call(): Any? {
        // Only stores the event, ignoring kind; DefaultScheduler's section also schedules upload
        // work.
        scheduler.guard.events.add(context to event as TransportEvent)
        return null
    }
}
