package br.com.alvolio.entrega

/** Decides which fixes become telemetry: real, accurate enough, recent, in order and reachable from the last one. */
object LocationFilter {
    const val MAX_ACCURACY_M = 100.0
    const val MAX_AGE_MS = 2 * 60_000L
    const val MAX_SPEED_MPS = 70.0
    const val MOVING_MPS = 1.0

    @JvmStatic
    fun check(fix: TrackingLocationSample, prev: TrackingLocationSample?, nowMs: Long): TrackingLocationDecision {
        val rejection = when {
            fix.mock -> "mock"
            fix.accuracyM <= 0.0 || fix.accuracyM > MAX_ACCURACY_M -> "accuracy"
            nowMs - fix.capturedAtMs > MAX_AGE_MS -> "stale"
            prev != null && fix.capturedAtMs < prev.capturedAtMs -> "out_of_order"
            else -> null
        }
        if (rejection != null) return TrackingLocationDecision(false, rejectionCode = rejection)
        if (prev == null) return TrackingLocationDecision(true, (fix.speedMps ?: 0.0) >= MOVING_MPS)
        val dist = distanceM(prev.latitude, prev.longitude, fix.latitude, fix.longitude)
        val seconds = (fix.capturedAtMs - prev.capturedAtMs) / 1000.0
        // The accuracy of both fixes is allowed before the jump counts as movement.
        val moved = (dist - fix.accuracyM - prev.accuracyM).coerceAtLeast(0.0)
        if (moved > 0.0 && (seconds <= 0.0 || moved / seconds > MAX_SPEED_MPS)) {
            return TrackingLocationDecision(false, rejectionCode = "jump")
        }
        return TrackingLocationDecision(true, (fix.speedMps ?: if (seconds > 0) moved / seconds else 0.0) >= MOVING_MPS)
    }

    /** Haversine distance in metres on a sphere of radius 6371000 m. */
    @JvmStatic
    fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }
}
