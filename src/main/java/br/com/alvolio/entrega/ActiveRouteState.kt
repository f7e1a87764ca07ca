package br.com.alvolio.entrega

import android.content.Context
import android.content.Intent
import android.location.Location
import java.util.Collections

/** The route being tracked: its stops, arrival radius and ids, shared by the page side and RotaService. */
object ActiveRouteState {
    fun interface RotaHub {
        fun updateLocation(location: Location)
    }

    fun interface ArrivalListener {
        fun onArrival(paradaId: String)
    }

    private const val PREFS = "hbx_rota_alertas"

    @Volatile @JvmField var rotaHub: RotaHub? = null
    @Volatile @JvmField var rotaAtiva: List<Stop> = emptyList()
    @Volatile @JvmField var rotaRaio: Int = 0
    /** The route's ids for telemetry; null while no route with an id is active. */
    @Volatile private var tracking: RouteTrackingConfig? = null
    @JvmField val rotaAlertadas: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    /** Arrivals no listener took yet; a listener set later receives them. */
    @JvmField val pendingArrivals: MutableCollection<String> = Collections.synchronizedSet(LinkedHashSet())

    @Volatile
    var arrivalListener: ArrivalListener? = null
        set(value) {
            field = value
            if (value != null) synchronized(pendingArrivals) { pendingArrivals.toList().also { pendingArrivals.clear() } }
                .forEach { value.onArrival(it) }
        }

    /**
     * Takes the page's route and starts RotaService in the foreground. Stops already alerted stay
     * alerted only when the same route starts again.
     */
    @JvmStatic
    fun start(ctx: Context, route: NativeRouteRequest) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = route.routeId?.takeIf { it.isNotBlank() }
        rotaAlertadas.clear()
        if (id != null && prefs.getString("rota", null) == id) {
            rotaAlertadas.addAll(prefs.getStringSet("alertadas", emptySet()).orEmpty())
        }
        prefs.edit().putString("rota", id).apply()
        rotaAtiva = route.stops.toList()
        rotaRaio = route.radiusM
        tracking = id?.let { RouteTrackingConfig(it, route.trackingSessionId?.takeIf { s -> s.isNotBlank() }) }
        ctx.startForegroundService(Intent(ctx, RotaService::class.java))
    }

    @JvmStatic
    fun clear() {
        rotaAtiva = emptyList()
        tracking = null
        rotaAlertadas.clear()
    }

    @JvmStatic
    fun persistAlerted(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet("alertadas", HashSet(rotaAlertadas)).apply()
    }

    internal fun trackingConfig(): RouteTrackingConfig? = tracking
}
