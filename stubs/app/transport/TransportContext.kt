// Stand-in for datatransport TransportContext and EventInternal; the event is EventInternal.
package app.transport

/**
 * Holds only the backend name; TransportContext also carries extras and priority.
 */
class TransportContext(@JvmField val backendName: String)

typealias TransportEvent = com.google.android.datatransport.runtime.EventInternal
