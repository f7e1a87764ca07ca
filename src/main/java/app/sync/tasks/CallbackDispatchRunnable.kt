/*
 * Runs one of many small deferred jobs from a single Runnable type, picking the job by the integer
 * kind and casting the two captured values to whatever that job needs. The jobs cover posting a
 * delayed sync, provider and holder wiring, thread-priority wrappers, future and
 * TaskCompletionSource completion, web-bridge messages, dialogs for tracking disclosure and
 * navigation-app choice, splash-screen progress, and JobService completion. Nothing is shared
 * between runs except the objects passed in, so each instance's behaviour is fixed at
 * construction. Whatever thread calls run() is the thread the chosen job uses, including any
 * blocking network or token calls.
 */
package app.sync.tasks

import android.app.AlertDialog
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.speech.tts.TextToSpeech
import android.widget.Toast
import app.tracking.TrackingStore
import br.com.alvolio.entrega.ApiClient
import br.com.alvolio.entrega.ClearStorageAction
import br.com.alvolio.entrega.DialogClickListener
import br.com.alvolio.entrega.DialogDismissListener
import br.com.alvolio.entrega.FlushResult
import br.com.alvolio.entrega.MainActivity
import br.com.alvolio.entrega.MainActivityClickListener
import br.com.alvolio.entrega.MainActivityTask
import br.com.alvolio.entrega.NativeAppBridge
import br.com.alvolio.entrega.NativeRouteRequest
import br.com.alvolio.entrega.NavigationApp
import br.com.alvolio.entrega.NavigationAppPicker
import br.com.alvolio.entrega.NavigationChoiceListener
import br.com.alvolio.entrega.NavigationDismissListener
import br.com.alvolio.entrega.NavigationRequest
import br.com.alvolio.entrega.OpeningActivity
import br.com.alvolio.entrega.OperationalUploadJobService
import br.com.alvolio.entrega.OriginWhitelist
import br.com.alvolio.entrega.PairingController
import br.com.alvolio.entrega.PendingFlusher
import br.com.alvolio.entrega.RotaService
import br.com.alvolio.entrega.RouteSettings
import br.com.alvolio.entrega.StopProcessesAction
import br.com.alvolio.entrega.Stop
import br.com.alvolio.entrega.TrackingFlushResult
import br.com.alvolio.entrega.TrackingScheduler
import br.com.alvolio.entrega.TrackingUploadJobService
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.inject.Provider
import com.google.firebase.messaging.FirebaseMessaging
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.ClearCredentialUnknownException
import compat.ScopeHolder
import components.DeferredHolder
import components.TileSources
import executors.ResultFuture
import executors.ThreadPriorityRunnable
import futures.StateHolder
import java.util.Random
import java.util.concurrent.Callable
import loaders.SyncTaskHolder
import org.json.JSONObject
import widget.TypefaceCallback

/**
 * Shared runnable that runs one of many small posted tasks; [kind] selects
 * which one, [target] and [argument] are its two captured values.
 */
class CallbackDispatchRunnable(
    val target: Any,
    val kind: Int,
    val argument: Any
) : Runnable {

    /**
     * Each branch casts target and argument to the exact types it expects, so building an instance
     * with a kind and values that do not match throws ClassCastException when run() is called, not
     * when the instance is created.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // On API 28 and later an async handler is used; its messages are not held back by
                // synchronization barriers on the main looper.
                val handler = if (Build.VERSION.SDK_INT >= 28) {
                    Handler.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                val jitter = Random().nextInt(Math.max(1000, 1))
                val context = argument as Context
                handler.postDelayed(SyncTask(context, 0), (jitter + 5000).toLong())
            }
            1 -> {
                val provider = target as TileSources
                val delegate = argument as Provider
                // Allows only one provide: the check against the EMPTY sentinel happens before the
                // lock, and the delegate is swapped and the handler cleared under the lock.
                if (provider.delegate !== TileSources.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                synchronized(provider) {
                    provider.handler = null
                    provider.delegate = delegate
                }
            }
            2 -> {
                val holder = target as DeferredHolder
                val provider = argument as Provider
                synchronized(holder) {
                    // While values is still null the provider is queued unresolved; once values
                    // exists, the provider is resolved at once with get() while the lock is held.
                    if (holder.values == null) {
                        holder.pending.add(provider)
                    } else {
                        holder.values.add(provider.get())
                    }
                }
            }
            3 -> {
                val priorityRunnable = target as ThreadPriorityRunnable
                // Priority and StrictMode policy are applied to the current thread before the
                // wrapped runnable runs, so the work runs under those settings. The policy step is
                // skipped when none was given.
                Process.setThreadPriority(priorityRunnable.priority)
                val policy = priorityRunnable.threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                (argument as Runnable).run()
            }
            4 -> {
                val callable = target as Callable<*>
                val completionSource = argument as TrackingStore

                try {
                    val value = callable.call()
                    val future = completionSource.future as ResultFuture
                    // A null result is replaced by the NULL_VALUE sentinel so that a completed
                    // future holding null differs from an unset one, whose value is null.
                    val result = value ?: StateHolder.NULL_VALUE
                    // The compare-and-set succeeds only if the future has no value yet, so the
                    // first completion wins and postWrite runs only for that one. Any exception
                    // thrown by call() goes to completeExceptionally instead.
                    if (StateHolder.atomicHelper.casValue(future, null, result)) {
                        StateHolder.postWrite(future)
                    }
                } catch (e: Exception) {
                    completionSource.completeExceptionally(e)
                }
            }
            5 -> {
                val registration = target as androidx.activity.ComponentActivity
                val dispatcher = argument as androidx.activity.OnBackPressedDispatcher
                registration.lifecycle.addObserver(androidx.activity.e(dispatcher, registration))
            }
            // The exception's message, which may be null, is wrapped in
            // ClearCredentialUnknownException and reported through the callback's error path.
            6 -> (target as CredentialManagerCallback<Void?, ClearCredentialException>).onError(
                ClearCredentialUnknownException(((argument as Exception).message))
            )
            7 -> {
                val controller = target as PairingController
                val operationId = controller.lastPath
                // The controller's lastPath is read at run time and passed as the operation id
                // together with the result.
                controller.onAuthResult(argument as Result<String>, operationId)
            }
            8 -> {
                val controller = target as PairingController
                val message = argument as JSONObject
                // Messages are ignored once the controller is closed.
                if (!controller.closed) {
                    // org.json's optString returns an empty string for a missing key, and an empty
                    // or unknown type matches no branch below, so nothing happens. For "sessao"
                    // the token is stored only when pairingToken is non-null.
                    val type = message.optString("tipo") ?: return
                    val bridge = controller.bridge
                    when (type) {
                        "sessao" -> controller.pairingToken?.let { controller.storeTokenInSite(it) }
                        "sair" -> bridge.logout()
                        "plano" -> controller.showPlanToast()
                        "compartilhar" -> bridge.compartilhar(message.optString("texto"))
                    }
                }
            }
            9 -> {
                val activity = target as MainActivity
                val action = argument as ClearStorageAction
                // The action is skipped when the activity is finishing or destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    action.invoke()
                }
            }
            10 -> {
                val activity = target as MainActivity
                val action = argument as StopProcessesAction
                // The action runs in both cases, but only while the activity is finishing or
                // destroyed are its exceptions swallowed by runCatching.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    action.invoke()
                } else {
                    runCatching { action.invoke() }
                }
            }
            11 -> {
                val message = argument as Context
                val activity = target as MainActivity
                // Performs a blocking GET on the current thread. A non-successful response, a body
                // that is not JSON, or any thrown exception all give null here.
                val initialHouse = runCatching {
                    val response = ApiClient(message, null)
                        .request("GET", "/modules/casas", null)
                    if (response.isSuccessful) {
                        JSONObject(response.body).optString("casaInicial")
                    } else {
                        null
                    }
                }.getOrNull()
                // A null or blank casaInicial leaves stored state unchanged. Otherwise the value
                // is saved, and only "responsavel" also posts MainActivityTask kind 2 to the UI
                // thread.
                if (!initialHouse.isNullOrBlank()) {
                    OriginWhitelist.saveLoginHome(message, initialHouse)
                    if (initialHouse == "responsavel") {
                        activity.runOnUiThread(MainActivityTask(activity, 2))
                    }
                }
            }
            12 -> {
                val activity = target as MainActivity
                val request = argument as NativeRouteRequest
                // The request is stored before the permission check, so it is in place on both the
                // tracking path and the disclosure-dialog path.
                activity.pendingRoute = request
                val tracking = activity.getSharedPreferences("hbx_tracking_disclosure", Context.MODE_PRIVATE)
                    .getBoolean("accepted_v1", false)
                // Tracking starts directly only when location permission, notification permission
                // and the accepted_v1 flag are all present; any one missing leads to the
                // disclosure dialog.
                if (!activity.hasLocationPermission() || !activity.hasNotificationPermission() || !tracking) {
                    val dialog = activity.trackingDialog
                    // The dialog is not shown again after the user declined, and not stacked on
                    // top of one that is already visible.
                    if (!activity.disclosureDeclined && (dialog == null || !dialog.isShowing)) {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Rastreamento da rota")
                        builder.setMessage(
                            "Durante a rota, o Acme envia sua localização ao VPS e a exibe ao administrador. A notificação persistente fica visível e o envio para ao encerrar a rota."
                        )
                        builder.setPositiveButton("Continuar", MainActivityClickListener(activity, 4))
                        builder.setNegativeButton("Agora não", MainActivityClickListener(activity, 5))
                        val created = builder.create()
                        activity.trackingDialog = created
                        created.setOnDismissListener(
                            DialogDismissListener(activity, created, 1)
                        )
                        created.show()
                    }
                } else {
                    activity.startLocationTracking()
                }
            }
            13 -> (target as MainActivity).openStop(argument as String)
            14 -> NativeAppBridge.prepareSpeech(target as MainActivity, argument as NativeAppBridge)
            15 -> NativeAppBridge.handleIntent(target as NativeAppBridge, argument as Intent)
            16 -> {
                val picker = target as NavigationAppPicker
                val request = argument as NavigationRequest
                val activity = picker.activity
                // Nothing is done, and pendingRequest is left unchanged, when the activity is
                // finishing or destroyed.
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                picker.pendingRequest = request
                val saved = picker.preferences.getString("hbx_navigation_app", null)
                // The saved preference string is matched against each NavigationApp's
                // preferenceValue; an unmatched or missing value gives null.
                val preferred = NavigationApp.values().firstOrNull {
                    it.preferenceValue == saved
                }
                // A remembered app is launched directly only if its intent still resolves to an
                // installed activity; pendingRequest is cleared first because no dialog is needed.
                if (preferred != null &&
                    NavigationAppPicker.buildIntent(preferred, request).resolveActivity(
                        activity.packageManager
                    ) != null
                ) {
                    picker.pendingRequest = null
                    picker.launch(preferred, request)
                    return
                }
                // A remembered app that no longer resolves has its preference removed, so the user
                // is asked again.
                if (preferred != null) {
                    picker.preferences.edit().remove("hbx_navigation_app").apply()
                }
                // If a chooser is already open it is reused; pendingRequest has already been
                // replaced with this newer request, so the open dialog's choice applies to it.
                if (picker.dialog?.isShowing == true) {
                    return
                }
                val pending = picker.pendingRequest ?: return
                val available = NavigationApp.values().filter { app ->
                    NavigationAppPicker.buildIntent(app, pending).resolveActivity(
                        activity.packageManager
                    ) != null
                }
                // With 0 resolvable apps a toast is shown, with exactly 1 that app is launched
                // without asking, and with 2 or more a chooser dialog lists their labels in
                // NavigationApp order.
                if (available.isEmpty()) {
                    picker.pendingRequest = null
                    Toast.makeText(
                        activity,
                        "Instale o Waze ou o Google Maps para iniciar a navegação.",
                        Toast.LENGTH_LONG
                    ).show()
                } else if (available.size == 1) {
                    picker.pendingRequest = null
                    picker.launch(available.first(), pending)
                } else {
                    val dialogBuilder = AlertDialog.Builder(activity)
                    dialogBuilder.setTitle("Usar como navegador padrão")
                    val labels = available.map { it.label }.toTypedArray()
                    val choiceListener = NavigationChoiceListener(available, picker)
                    dialogBuilder.setItems(labels, choiceListener)
                    dialogBuilder.setNegativeButton("Cancelar", DialogClickListener(picker))
                    val dialog = dialogBuilder.create()
                    dialog.setOnDismissListener(NavigationDismissListener(picker))
                    picker.dialog = dialog
                    dialog.show()
                }
            }
            17 -> {
                val activity = target as OpeningActivity
                activity.resultUri = argument as Uri
                activity.loaded = true
                // coerceIn keeps the value within 0..100, so progress is set to 42.
                activity.progress = 42.coerceIn(0, 100)
                // loaded is set before advance() on both the success path and the error path (kind
                // 18), so advance can see that loading has finished.
                activity.advance()
            }
            18 -> {
                val activity = target as OpeningActivity
                activity.loadError = argument as Throwable
                activity.loaded = true
                activity.advance()
            }
            19 -> {
                val service = target as OperationalUploadJobService
                val params = argument as JobParameters
                // If flush throws, FlushResult(true, true) is used instead, and jobFinished
                // receives that result's retry flag to decide whether the job is rescheduled.
                val result = runCatching {
                    PendingFlusher.flush(service.applicationContext)
                }.getOrElse { FlushResult(true, true) }
                service.jobFinished(params, result.retry)
            }
            20 -> {
                val service = target as RotaService
                val completedStop = argument as Stop
                // The stop is removed from the pending stops before the announcement, so the
                // removal happens even when speech is off or fails.
                service.rotaPendentes.remove(completedStop.id)
                val config = RouteSettings.load(service)
                // Arrival is announced when no route settings exist or when "voz" is missing or
                // true. QUEUE_ADD places it after speech already queued, and speech errors are
                // ignored.
                if (config == null || config.optBoolean("voz", true)) {
                    try {
                        service.textToSpeech?.speak(
                            "Chegou: ${completedStop.name}",
                            TextToSpeech.QUEUE_ADD,
                            null,
                            null
                        )
                    } catch (_: Exception) {
                    }
                }
            }
            21 -> {
                val service = target as TrackingUploadJobService
                val params = argument as JobParameters
                // Same fallback as kind 19: a throwing flush is replaced by
                // TrackingFlushResult(true, true), whose retry flag is passed to jobFinished.
                val result = runCatching {
                    TrackingScheduler.flush(service.applicationContext)
                }.getOrElse { TrackingFlushResult(true, true) }
                service.jobFinished(params, result.retry)
            }
            22 -> {
                val command = argument as Runnable
                val holder = target as ScopeHolder
                try {
                    command.run()
                } finally {
                    holder.scheduleNext()
                }
            }
            // Passing false tells the job scheduler that this job does not need to be rescheduled.
            23 -> (target as JobInfoSchedulerService).jobFinished(
                argument as JobParameters,
                false
            )
            24 -> {
                val completion = argument as TaskCompletionSource
                val messagingService = target as FirebaseMessaging
                try {
                    // blockingGetToken blocks the current thread; its value or any exception
                    // completes the TaskCompletionSource.
                    completion.setResult(messagingService.blockingGetToken())
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }
            25 -> {
                val completion = argument as TaskCompletionSource
                val taskHolder = target as SyncTaskHolder
                try {
                    // load() runs on the current thread; its value or any exception completes the
                    // TaskCompletionSource, so the task's listeners see exactly one outcome.
                    completion.setResult(taskHolder.load())
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }
            else -> (target as TypefaceCallback).onTypefaceReady(argument as Typeface)
        }
    }
}
