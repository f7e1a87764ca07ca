/*
 * Runs one of several unrelated jobs chosen by mode, with target, payload and extra cast to the
 * types that mode expects. The secondary constructors fix the mode. The callback, activity and
 * error form builds mode 6, and the scheduler form builds mode 7 and keeps its callback in
 * scheduleCallback. Mode values outside 0 to 7 pass an intent to a handler and then complete a
 * TaskCompletionSource. Wrong input types for a mode surface as a ClassCastException when run is
 * called.
 */
package app.tasks

import android.content.Intent
import app.callbacks.ScheduleCallback
import app.delivery.DefaultBackend
import app.fonts.FontProviders
import app.intents.IntentHandler
import app.loading.FontLoadCallback
import app.scheduler.EventScheduler
import app.scheduler.SchedulerCallback
import app.store.EventStore
import app.transport.TransportContext
import app.transport.TransportEvent
import app.util.EmojiFontLoader
import br.com.alvolio.entrega.NativeAppBridge
import br.com.alvolio.entrega.PairingActivity
import br.com.alvolio.entrega.PairingController
import br.com.alvolio.entrega.PlanChoice
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.Serializable
import java.util.concurrent.ThreadPoolExecutor
import org.json.JSONObject

/**
 * Runnable whose work is selected by [mode]; the other fields hold its inputs.
 */
class TaskRunnable(
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
    @JvmField val extra: Any?,
    @JvmField val mode: Int
) : Runnable {

    /**
     * The activity becomes target, the callback becomes payload and the error becomes extra.
     */
    constructor(callback: (Any?) -> Any?, activity: PairingActivity, error: Throwable) :
        this(activity, callback, error, 6)

    /** The schedule callback mode 7 tells of the outcome: null on success, else the failure. */
    @JvmField var scheduleCallback: ScheduleCallback? = null

    /**
     * Mode 7 reads scheduler, context and event; [callback] is kept as [scheduleCallback].
     */
    constructor(
        scheduler: EventScheduler,
        transportContext: TransportContext,
        callback: ScheduleCallback,
        event: TransportEvent
    ) : this(scheduler, transportContext, event, 7) {
        // Assigned after the primary constructor runs. A mode 7 task built through the primary
        // constructor keeps a null callback and reports nothing.
        scheduleCallback = callback
    }

    override fun run() {
        when (mode) {
            0 -> {
                val loader = target as EmojiFontLoader
                val callback = payload as FontLoadCallback
                val executor = extra as ThreadPoolExecutor
                // When no font provider config is found, the RuntimeException lands in the catch
                // below. The callback is then told of the failure and the executor is shut down,
                // so the executor is not left running.
                try {
                    val config = FontProviders.find(loader.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val metadataLoader = config.metadataLoader as FontMetadataLoader
                    // The executor is set under the loader's lock before load starts, so the
                    // loader uses it from the first callback.
                    synchronized(metadataLoader.lock) {
                        metadataLoader.executor = executor
                    }
                    config.metadataLoader.load(LoadCallbackWrapper(callback, executor))
                } catch (e: Throwable) {
                    // Every failure, including one thrown by load, is reported this way instead of
                    // escaping run.
                    callback.onFailed(e)
                    executor.shutdown()
                }
            }
            1 -> {
                (target as PairingController).onAuthResult(payload as Result<String>, extra as String)
            }
            2 -> {
                NativeAppBridge.showScreenConflict(target as NativeAppBridge, payload as JSONObject, extra as PlanChoice)
            }
            3 -> {
                NativeAppBridge.dispatchMessage(target as NativeAppBridge, payload as String, extra as String)
            }
            4 -> {
                NativeAppBridge.launchIntent(target as NativeAppBridge, payload as Intent, extra as String)
            }
            5 -> {
                val activity = target as PairingActivity
                val result = extra as JSONObject
                // Modes 5 and 6 drop the result or error when the activity is finishing or
                // destroyed, so the callback never touches a dead screen.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    (payload as (Any?) -> Any?).invoke(result)
                }
            }
            6 -> {
                val activity = target as PairingActivity
                val error = extra as Throwable
                if (!activity.isFinishing && !activity.isDestroyed) {
                    (payload as (Any?) -> Any?).invoke(error)
                }
            }
            7 -> {
                // The transport context's backend name selects the backend in the scheduler's
                // registry.
                val event = payload as TransportContext
                val backendName = event.backendName
                val transportEvent = extra as TransportEvent
                val scheduler = target as EventScheduler
                val logger = EventScheduler.logger
                try {
                    val backend = scheduler.backendRegistry.get(backendName)
                    // For an unregistered backend a warning is logged, the event is not
                    // scheduled and the callback gets the failure.
                    if (backend == null) {
                        val str = "Transport backend '$backendName' is not registered"
                        logger.warning(str)
                        scheduleCallback?.onSchedule(IllegalArgumentException(str))
                    } else {
                        // The backend decorates the event, and the store's critical section runs
                        // SchedulerCallback mode 0 with it. Success is reported with null only
                        // after that section returns, so an exception inside it reaches the catch
                        // instead.
                        val decorated = (backend as DefaultBackend).decorate(transportEvent)
                        (scheduler.guard as EventStore).runCriticalSection(
                            SchedulerCallback(scheduler, event, decorated, 0)
                        )
                        scheduleCallback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Exceptions are logged and handed to the callback, not rethrown to the thread
                    // running this task.
                    logger.warning("Error scheduling event " + e.message)
                    scheduleCallback?.onSchedule(e)
                }
            }
            else -> {
                val intent = payload as Intent
                val completion = extra as TaskCompletionSource
                val handler = target as IntentHandler
                // The completion is always set to a null result, even when handleIntent throws.
                // The exception still propagates after the finally block. trySetResult does not
                // throw if the task is already complete.
                try {
                    handler.handleIntent(intent)
                } finally {
                    completion.trySetResult(null)
                }
            }
        }
    }
}
