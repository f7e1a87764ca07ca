// Stand-in for datatransport's TransportBackend; decorate returns the event to store.
package app.delivery

import app.transport.TransportEvent

/**
 * TransportBackend also has send; only decorate exists here.
 */
fun interface DefaultBackend {
    fun decorate(event: TransportEvent): TransportEvent
}
