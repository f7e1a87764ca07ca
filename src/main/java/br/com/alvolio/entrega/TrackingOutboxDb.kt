/*
 * Keeps tracking events in a SQLite table until they are sent and acknowledged. enqueue stores one
 * row per event id, and pending returns the oldest rows that are not quarantined. The update
 * helpers delete rows, count an attempt, strip the point or quarantine rows, always chosen by
 * event id. Each point is stored as TrackingEventRecord JSON and parsed again on read.
 */
package br.com.alvolio.entrega

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/** Telemetry outbox: tracking events wait here until the server acknowledges them. */
class TrackingOutboxDb(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    /** One queued event with its table row state. */
    class Row(@JvmField val event: TrackingEvent, @JvmField val attempts: Int)

    override fun onCreate(db: SQLiteDatabase) {
        /**
         * id gives the queue order; the UNIQUE event_id is what turns a repeated enqueue into a
         * no-op.
         */
        db.execSQL(
            "CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT NOT NULL UNIQUE, " +
                "route_id TEXT NOT NULL, session_id TEXT, type TEXT NOT NULL, delivery_id TEXT, " +
                "captured_at_ms INTEGER NOT NULL, point TEXT, attempts INTEGER NOT NULL DEFAULT 0, " +
                "quarantined INTEGER NOT NULL DEFAULT 0)"
        )
    }

    // Version 1 rows have no known layout; the queue starts over.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS events")
        onCreate(db)
    }

    /** Gives the route's events queued without a session the session now known. */
    fun bindSession(routeId: String, sessionId: String?) {
        // A null or blank session has nothing to bind.
        if (sessionId.isNullOrBlank()) return
        // Only rows still without a session change; rows tied to an earlier session keep it.
        writableDatabase.execSQL(
            "UPDATE events SET session_id = ? WHERE route_id = ? AND session_id IS NULL",
            arrayOf(sessionId, routeId)
        )
    }

    /** False when the event could not be stored (an event id already queued counts as not stored). */
    fun enqueue(e: TrackingEvent): Boolean {
        val values = ContentValues().apply {
            put("event_id", e.eventId)
            put("route_id", e.routeId)
            put("session_id", e.sessionId)
            put("type", e.type.name)
            put("delivery_id", e.deliveryId)
            put("captured_at_ms", e.capturedAtMs)
            // An event without a point leaves the column null.
            put("point", e.point?.toJson()?.toString())
        }
        // CONFLICT_IGNORE returns -1 for a duplicate event id, and any database error also maps to
        // false.
        return runCatching {
            writableDatabase.insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
        }.getOrDefault(false)
    }

    /** Events not quarantined, oldest first. */
    fun pending(limit: Int): List<Row> =
        readableDatabase.rawQuery(
            "SELECT event_id, route_id, session_id, type, delivery_id, captured_at_ms, point, attempts FROM events " +
                "WHERE quarantined = 0 ORDER BY id LIMIT ?", arrayOf(limit.toString())
        ).use { c ->
            val rows = ArrayList<Row>()
            while (c.moveToNext()) {
                // A stored point that fails to parse reads as null, so one bad point does not fail
                // the whole read.
                val point = c.getString(6)?.let { runCatching { TrackingEventRecord.fromJson(JSONObject(it)) }.getOrNull() }
                // Columns are read by their position in the select, in TrackingEvent's constructor
                // order: route, session, event id, type, delivery, capture time, point. An unknown
                // type name makes valueOf throw.
                rows += Row(TrackingEvent(c.getString(1), c.getString(2), c.getString(0), StopEventType.valueOf(c.getString(3)),
                    c.getString(4), c.getLong(5), point), c.getInt(7))
            }
            rows
        }

    fun delete(eventIds: Collection<String>) = update(eventIds, "DELETE FROM events")

    fun countAttempt(eventIds: Collection<String>) = update(eventIds, "UPDATE events SET attempts = attempts + 1")

    /**
     * Strips the point and counts the attempt in one statement.
     */
    fun dropPoint(eventIds: Collection<String>) = update(eventIds, "UPDATE events SET point = NULL, attempts = attempts + 1")

    /**
     * Quarantined rows stay in the table, but pending never returns them.
     */
    fun quarantine(eventIds: Collection<String>) = update(eventIds, "UPDATE events SET quarantined = 1")

    /**
     * Runs one statement per id; an empty collection does nothing.
     */
    private fun update(eventIds: Collection<String>, sql: String) {
        val db = writableDatabase
        for (id in eventIds) db.execSQL("$sql WHERE event_id = ?", arrayOf(id))
    }

    companion object {
        /**
         * Shared instance slot; it is volatile so other threads see the latest assignment.
         */
        @Volatile
        @JvmField
        var instance: TrackingOutboxDb? = null
    }
}
