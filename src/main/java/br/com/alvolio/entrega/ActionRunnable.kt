/*
 * Runs one of two jobs, picked by the constructor through mode, with its arguments kept in four
 * Any fields that run casts back. Mode 0 passes three strings to NativeAppBridge.dispatch. Mode 1
 * calls the loader on the thread running this Runnable, then posts a TaskRunnable to the
 * activity's UI thread with either the success callback and the result or the error callback and
 * the thrown error.
 */
package br.com.alvolio.entrega

import org.json.JSONObject
import app.tasks.TaskRunnable

class ActionRunnable : Runnable {
    val mode: Int
    val target: Any
    val subject: Any
    val payload: Any
    val extra: Any

    constructor(bridge: NativeAppBridge, subject: String, payload: String, extra: String) {
        this.mode = 0
        this.target = bridge
        this.subject = subject
        this.payload = payload
        this.extra = extra
    }

    constructor(loader: () -> Any?, activity: PairingActivity, onSuccess: (Any?) -> Any?, onError: (Any?) -> Any?) {
        this.mode = 1
        this.target = loader
        this.subject = activity
        this.payload = onSuccess
        this.extra = onError
    }

    override fun run() {
        when (this.mode) {
            0 -> {
                val payloadText = this.payload as String
                val extraText = this.extra as String
                (this.target as NativeAppBridge).dispatch(this.subject as String, payloadText, extraText)
            }
            else -> {
                val loader = this.target as () -> Any?
                val activity = this.subject as PairingActivity
                val onError = this.extra as (Any?) -> Any?
                try {
                    // A null or non-JSONObject result fails this cast and takes the error path.
                    val obj = loader.invoke() as JSONObject
                    activity.runOnUiThread(TaskRunnable(activity, this.payload, obj, 5))
                } catch (error: Throwable) {
                    activity.runOnUiThread(TaskRunnable(onError, activity, error))
                }
            }
        }
    }
}
