package app.coroutines

import android.location.Location
import android.webkit.WebView
import br.com.alvolio.entrega.HBXShellBridge
import br.com.alvolio.entrega.MainActivity
import br.com.alvolio.entrega.DispatchRunnable
import br.com.alvolio.entrega.PairingActivity
import br.com.alvolio.entrega.PairingController
import org.json.JSONObject

/**
 * Function reference whose call is selected by [mode] and applied to the bound receiver.
 */
class DelegatingFunction(
    arity: Int,
    boundReceiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val mode: Int
) : kotlin.jvm.internal.FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags), (Any?) -> Any? {

    /**
     * Returns the Unit result in every mode; the mode decides the receiver type and how p1 is
     * cast.
     */
    override fun invoke(p1: Any?) : Any {
        when (mode) {
            0 -> {
                val obj = p1 as Throwable
                (receiver as JobNode).onCancelled(
                    obj
                )
            }
            1 -> {
                val p1t = p1 as Boolean
                val p0t = receiver as PairingController
                // Nothing happens after release. While awaiting login, the result goes to the
                // executor; otherwise auth starts unless a request is in flight.
                if (!p0t.released) {
                    if (!p0t.awaitingLoginCallback) {
                        if (!p0t.requestInFlight) {
                            p0t.startAuth(null)
                        }
                    } else {
                        val r1 = DispatchRunnable(p0t, p1t, 6)
                        p0t.executor.execute(r1)
                    }
                }
            }

            2 -> {
                val p0 = p1 as String
                MainActivity.onTextReceived(receiver as MainActivity, p0)
            }

            3 -> {
                val p0 = p1 as Boolean
                (receiver as MainActivity).onStatusChanged(p0)
            }

            4 -> {
                val p0 = p1 as Boolean
                (receiver as MainActivity).onModeChanged(p0, false)
            }

            5 -> {
                val p0 = p1 as String
                (receiver as HBXShellBridge).setRota(p0)
            }

            6 -> {
                val p0 = (p1 as Number).toInt()
                val p0t = receiver as MainActivity
                // Progress is applied only before the page loads and while the activity is alive.
                if (!p0t.pageLoaded && !p0t.isFinishing && !p0t.isDestroyed) {
                    // max keeps progress from going backwards: a report of 40 after 60 leaves 60.
                    p0t.loadProgress = Math.max(p0t.loadProgress, p0.coerceIn(0, 99))
                }
            }

            7 -> {
                val obj = p1 as Location
                val p0t = receiver as MainActivity
                // Fixes are pushed only after the page has loaded and while the activity is alive.
                if (p0t.webView != null && !p0t.isFinishing && !p0t.isDestroyed && p0t.pageLoaded) {
                    val json = JSONObject()
                    json.put("lat", obj.latitude)
                    json.put("lng", obj.longitude)
                    // Accuracy, speed and bearing are added only when the Location has them, so
                    // these keys may be absent.
                    if (obj.hasAccuracy()) {
                        json.put("precisao", obj.accuracy.toDouble())
                    }
                    if (obj.hasSpeed()) {
                        json.put("vel", obj.speed.toDouble())
                    }
                    if (obj.hasBearing()) {
                        json.put("rumo", obj.bearing.toDouble())
                    }
                    val view: WebView = p0t.webView
                        ?: throw UninitializedPropertyAccessException("lateinit property webView has not been initialized")
                    // The JSON text is embedded as the script argument. The && chain makes the
                    // call a no-op when the page lacks HBXApp.fixNativo.
                    view.evaluateJavascript(
                        "window.HBXApp&&window.HBXApp.fixNativo&&window.HBXApp.fixNativo($json);",
                        null
                    )
                }
            }

            // Mode 8 and any unknown mode both go to onPairingResult.
            8 -> {
                val obj = p1 as JSONObject
                PairingActivity.onPairingResult(
                    receiver as PairingActivity,
                    obj
                )
            }

            else -> {
                val obj = p1 as JSONObject
                PairingActivity.onPairingResult(
                    receiver as PairingActivity,
                    obj
                )
            }
        }
        return Unit
    }
}
