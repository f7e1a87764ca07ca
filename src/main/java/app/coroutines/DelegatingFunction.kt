/*
 * Adapts one-argument callbacks to several receivers: invoke casts the bound receiver and the
 * argument to the types that mode expects, calls into the receiver, then returns Unit. Most modes
 * forward the argument directly, while modes 1, 6 and 7 first check the receiver's state and may
 * do nothing. Any mode value outside 0 to 7 behaves exactly like mode 8. A receiver or argument of
 * the wrong type for the mode fails with a ClassCastException.
 */
package app.coroutines

import android.location.Location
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
     * Declared to return Any, but every branch falls through to return Unit, so callers get no
     * value from any mode.
     */
    override fun invoke(p1: Any?) : Any {
        when (mode) {
            0 -> {
                (receiver as JobNode).onCancelled(
                    p1 as Throwable
                )
            }
            1 -> {
                // Nothing happens once the controller is released. If no login callback is awaited
                // and no request is in flight, auth restarts with a null argument. If a callback
                // is awaited, the reload flag goes to the controller's executor as
                // DispatchRunnable mode 6. Not awaiting but with a request in flight does nothing.
                val reload = p1 as Boolean
                val controller = receiver as PairingController
                if (!controller.released) {
                    if (!controller.awaitingLoginCallback) {
                        if (!controller.requestInFlight) {
                            controller.startAuth(null)
                        }
                    } else {
                        controller.executor.execute(DispatchRunnable(controller, reload, 6))
                    }
                }
            }

            2 -> {
                MainActivity.onTextReceived(receiver as MainActivity, p1 as String)
            }

            3 -> {
                (receiver as MainActivity).onStatusChanged(p1 as Boolean)
            }

            4 -> {
                (receiver as MainActivity).onModeChanged(p1 as Boolean, false)
            }

            5 -> {
                (receiver as HBXShellBridge).setRota(p1 as String)
            }

            6 -> {
                // Progress is clamped to 0..99 and only ever raised. For example, loadProgress 40
                // with p1 120 gives max(40, 99) = 99, while p1 30 leaves it at 40. Nothing is
                // written once the page has loaded or the activity is finishing or destroyed.
                val progress = (p1 as Number).toInt()
                val activity = receiver as MainActivity
                if (!activity.pageLoaded && !activity.isFinishing && !activity.isDestroyed) {
                    activity.loadProgress = Math.max(activity.loadProgress, progress.coerceIn(0, 99))
                }
            }

            7 -> {
                val location = p1 as Location
                val activity = receiver as MainActivity
                // The fix reaches the page only while the web view exists, the page is loaded and
                // the activity is alive. Accuracy, speed and bearing are added only when the
                // Location reports them.
                if (activity.webView != null && !activity.isFinishing && !activity.isDestroyed && activity.pageLoaded) {
                    val json = JSONObject()
                    json.put("lat", location.latitude)
                    json.put("lng", location.longitude)
                    if (location.hasAccuracy()) {
                        json.put("precisao", location.accuracy.toDouble())
                    }
                    if (location.hasSpeed()) {
                        json.put("vel", location.speed.toDouble())
                    }
                    if (location.hasBearing()) {
                        json.put("rumo", location.bearing.toDouble())
                    }
                    // The JSON text is spliced into the script as an object literal. Each property
                    // is checked first, so a page without window.HBXApp or fixNativo ignores the
                    // call.
                    activity.webView.evaluateJavascript(
                        "window.HBXApp&&window.HBXApp.fixNativo&&window.HBXApp.fixNativo($json);",
                        null
                    )
                }
            }

            // Mode 8 and every unlisted mode pass the JSON result to onPairingResult with the
            // receiver as the activity.
            8 -> {
                PairingActivity.onPairingResult(
                    receiver as PairingActivity,
                    p1 as JSONObject
                )
            }

            else -> {
                PairingActivity.onPairingResult(
                    receiver as PairingActivity,
                    p1 as JSONObject
                )
            }
        }
        return Unit
    }
}
