/*
 * Checks every location fix against the active route's stops, with ActiveRouteState as the shared
 * state. A fix first updates the GPS state and the route hub. Then each stop that is not yet
 * alerted and lies within rotaRaio is marked and persisted. It gets an ARRIVAL event queued in the
 * tracking outbox when tracking applies, and a notification. It also gets either a direct arrival
 * callback, or a delayed task plus a pendingArrivals entry.
 */
package br.com.alvolio.entrega

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.sync.tasks.CallbackDispatchRunnable

import java.util.UUID

class RouteLocationListener(private val s: RotaService) : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Only GPS fixes clear the disabled state; fixes from other providers still reach the
            // hub and the stop checks below.
            if (location.provider == LocationManager.GPS_PROVIDER) {
                if (s.gpsDisabled) s.onGpsRestored()
                s.onGpsLocation(location)
            }
            // The hub is updated before the empty-route check, so it receives fixes even when
            // there are no stops.
            ActiveRouteState.rotaHub?.updateLocation(location)
            if (ActiveRouteState.rotaAtiva.isEmpty()) return       // se não tem parada, encerra
            s.processLocation(location, false)
            val raio = ActiveRouteState.rotaRaio
            for (ponto in ActiveRouteState.rotaAtiva) {
                // Stops already alerted are skipped, so each stop id runs the arrival work below
                // at most once while it stays in this set.
                if (ponto.id in ActiveRouteState.rotaAlertadas) continue
                // Haversine distance in metres on a 6371 km sphere; e.g. a stop 0.001° north of
                // the fix gives dLat ≈ 1.745e-5 rad and dist ≈ 111 m.
                val dLat = Math.toRadians(ponto.latitude - location.latitude)
                val dLon = Math.toRadians(ponto.longitude - location.longitude)
                val a = Math.sin(dLat / 2).let { it * it } +
                        Math.cos(Math.toRadians(location.latitude)) *
                        Math.cos(Math.toRadians(ponto.latitude)) *
                        Math.sin(dLon / 2).let { it * it }
                val dist =
                    6371000.0 * 2 * Math.atan2(
                        Math.sqrt(a),
                        Math.sqrt(1 - a)
                    )
                // Inclusive check in the same metres as dist: with raio 100, a stop at exactly 100
                // m counts as reached.
                if (dist <= raio) {
                    // Marked and persisted before the tracking, notification and callback work, so
                    // later fixes skip this stop even if that work throws.
                    ActiveRouteState.rotaAlertadas.add(ponto.id)
                    ActiveRouteState.persistAlerted(s)
                    with(s) {
                        val rota = ActiveRouteState.trackingConfig()
                        if (rota != null) {
                            // An ARRIVAL event is recorded only when a tracking config exists and
                            // the route is neither ending nor blocked.
                            if (!trackingStore.isEnding(rota.routeId) &&
                                !trackingStore.isBlocked(rota.routeId)
                            ) {
                                val eventoDetectadoEm = System.currentTimeMillis()
                                val proximaLocalizacao = location.toTrackingLocationSample()
                                // The last accepted fix comes from the in-memory map first, then
                                // from the store.
                                val ultimaLocalizacao =
                                    ultimasLocalizacoesRotas[rota.routeId]
                                        ?: trackingStore.getLastLocation(rota.routeId)
                                // A fix the filter rejects becomes null; the event is still
                                // queued, only without a point.
                                val locationFix = proximaLocalizacao
                                    .takeIf { LocationFilter.check(it, ultimaLocalizacao, eventoDetectadoEm).accepted }
                                // The in-memory map advances on acceptance alone, while the store
                                // is updated only after the event is actually queued.
                                if (locationFix != null) {
                                    ultimasLocalizacoesRotas[rota.routeId] = locationFix
                                }
                                val route = locationFix?.let {
                                    montarRegistroTelemetria(rota, it, StopEventType.ARRIVAL, ponto.id)
                                }
                                val sessaoId = rota.sessionId ?: trackingStore.getSessionId(rota.routeId)
                                val eventoId = UUID.randomUUID().toString()
                                val pendingTrackingEvent = TrackingEvent(
                                    routeId = rota.routeId,
                                    sessionId = sessaoId,
                                    eventId = eventoId,
                                    type = StopEventType.ARRIVAL,
                                    deliveryId = ponto.id,
                                    capturedAtMs = eventoDetectadoEm,
                                    point = route
                                )
                                trackingOutbox.bindSession(rota.routeId, sessaoId)
                                val enfileirado = trackingOutbox.enqueue(pendingTrackingEvent)
                                if (enfileirado && locationFix != null) {
                                    trackingStore.saveLastLocation(rota.routeId, locationFix)
                                }
                                // Scheduling runs whether or not the enqueue succeeded.
                                TrackingScheduler.schedule(this)
                            }
                        }
                    }

                    // Sem ouvinte de chegada, agenda uma tarefa atrasada para a parada, substituindo a anterior.
                    if (ActiveRouteState.arrivalListener == null) {
                        // Any earlier pending task for this stop is removed from both the map and
                        // the handler, so at most one is queued per stop id.
                        s.rotaPendentes.remove(ponto.id)?.let { tarefaAnterior ->
                            s.handler.removeCallbacks(tarefaAnterior)
                        }
                        val novaTarefa = CallbackDispatchRunnable(s, 20, ponto)
                        s.rotaPendentes[ponto.id] = novaTarefa
                        s.handler.postDelayed(novaTarefa, 1200)
                    }

                    // Notificação de chegada; falhas aqui são ignoradas.
                    try {
                        val abrir = Intent(s, ChegadaActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("nome", ponto.name)
                            .putExtra("paradaId", ponto.id)
                        // The stop id's hash serves as both request code and notification id, so a
                        // repeat for the same stop replaces the earlier notification and its
                        // intent extras.
                        val pi = PendingIntent.getActivity(
                            s, ponto.id.hashCode(), abrir,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        // Posts on the "chegada" channel; the vibration pattern is 0 ms wait, 400
                        // ms on, 250 ms off, 400 ms on.
                        val n = NotificationCompat.Builder(s, "chegada")
                            .setSmallIcon(R.drawable.ic_navigation_white_arrow)
                            .setContentTitle(ponto.name)
                            .setContentText("Você chegou no endereço")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory("navigation")
                            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                            .setVibrate(longArrayOf(0, 400, 250, 400))
                            .setAutoCancel(true)
                            .setContentIntent(pi)
                            .addAction(R.drawable.ic_navigation_white_arrow, "Abrir entrega", pi)
                            .build()
                        NotificationManagerCompat.from(s).notify(ponto.id.hashCode(), n)
                    } catch (e: Exception) {
                    }

                    // With a listener the arrival is delivered at once; without one the stop id
                    // waits in pendingArrivals.
                    val arrivalListener = ActiveRouteState.arrivalListener
                    if (arrivalListener != null) {
                        arrivalListener.onArrival(ponto.id)
                    } else {
                        ActiveRouteState.pendingArrivals.add(ponto.id)
                    }
                }
            }
        }

        /**
         * Only the GPS provider going off is reported; the state is cleared on the next GPS fix,
         * which is why onProviderEnabled does nothing.
         */
        override fun onProviderDisabled(provider: String) {
            if (provider == LocationManager.GPS_PROVIDER) s.onGpsDisabled()
        }

        override fun onProviderEnabled(provider: String) {}
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(
            provider: String?,
            status: Int,
            extras: Bundle?
        ) {
        }
    }
