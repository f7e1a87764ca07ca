// Stand-in for datatransport's TransportScheduleCallback; only passed along, so no member is needed.
package app.callbacks

interface ScheduleCallback
