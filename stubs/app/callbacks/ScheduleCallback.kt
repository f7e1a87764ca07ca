// Stand-in for datatransport's TransportScheduleCallback: told of a schedule's outcome (null on success).
package app.callbacks

interface ScheduleCallback {
    fun onSchedule(error: Exception?)
}
