// Stand-in for datatransport TransportContext and EventInternal; the event is g0.h.
package app.transport

class TransportContext(@JvmField val backendName: String)

typealias TransportEvent = g0.h
