/*
 * Bundles several unrelated roles in one class: each constructor stores a kind code and a delegate
 * object, and most methods cast delegate to the type their role needs, so calling a method that
 * belongs to another role throws ClassCastException. The kind 9 role keeps per-route tracking
 * state in a private preferences file, under keys made of a prefix, a colon and the route id.
 * markEnding and endSession set the two flags that isEnding reads, and endSession also clears
 * every other key for the route. The other roles forward calls to a ContentInfo builder, a sign-in
 * service call, a pending future, a state flow, a ViewModel provider and a fragment result queue.
 */
package app.tracking

import android.content.ClipData
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.ContentInfo
import androidx.datastore.core.Data
import androidx.datastore.core.Final
import androidx.datastore.core.ReadException
import androidx.datastore.core.State
import androidx.datastore.core.UnInitialized
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.ViewModelProviderImpl
import br.com.alvolio.entrega.TrackingLocationSample
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import callbacks.CallbackTarget
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.TaskCompletionSource
import compat.ContentBuilder
import compat.ContentInfoCalls
import compat.ContentPayload
import compat.PlatformContent
import completion.PendingFuture
import fragments.FragmentCoordinator
import futures.FutureBase
import futures.FutureFailure
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONException
import remote.AsyncCall
import remote.RemoteCall
import request.SignInRequest
import signin.BaseServiceProxy
import signin.ParcelHelper
import signin.ServiceCallback
import signin.SignInApi
import signin.SignInServiceClient
import signin.SignInServiceProxy

/**
 * Each implemented interface covers one role, and an instance only serves the interface whose
 * delegate type its constructor stored.
 */
class TrackingStore : ContentBuilder, CallbackTarget, ActivityResultCallback<Any?>, AsyncCall, RemoteCall {
    /**
     * Every other constructor delegates here, which fixes kind and delegate for the life of the
     * object.
     */
    constructor(kind: Int, delegate: Any?) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * Kind 9 opens the tracking preferences file through the application context, and any other
     * kind gets the SignInStorage singleton after it loads the default account.
     */
    constructor(context: Context, kind: Int) : this(
        kind,
        if (kind != 9) SignInStorage.getInstance(context).apply {
            loadDefaultAccount()
            val account = getString("defaultGoogleSignInAccount")
            // When a default account is saved, its options JSON is looked up under a key prefixed
            // with that account, and a JSONException while parsing it is ignored, so a malformed
            // entry does not stop construction.
            if (!TextUtils.isEmpty(account)) {
                val optionsJson = getString(SignInStorage.prefixedKey("googleSignInOptions", account))
                if (optionsJson != null) {
                    try {
                        GoogleSignInOptions.b(optionsJson)
                    } catch (ignored: JSONException) {
                    }
                }
            }
        } else context.applicationContext.getSharedPreferences(
            "hbx_tracking_sessions_v1",
            Context.MODE_PRIVATE
        )
    )

    /**
     * Kind 3 keeps the request that accept later writes into the service call.
     */
    constructor(api: SignInApi, request: SignInRequest) : this(3, request)

    /**
     * Kind 8 wraps the store and factory with empty creation extras for getViewModel.
     */
    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory) : this(8, ViewModelProviderImpl(store, factory, CreationExtras.Empty))

    /**
     * Kind 1 holds the builder that build and the three setters act on.
     */
    constructor(command: ClipData, data: Int) : this(1, ContentInfoCalls.createBuilder(command, data))

    override fun build(): ContentPayload = ContentPayload(PlatformContent((delegate as ContentInfo.Builder).build()))

    override fun setExtras(clip: Bundle?) {
        ContentInfoCalls.setExtras(delegate as ContentInfo.Builder, clip)
    }

    /**
     * Clears only the auth block, so a route marked terminal still reports isBlocked as true.
     */
    fun unblockRoute(routeId: String) {
        (delegate as SharedPreferences).edit().remove("auth_blocked:$routeId").commit()
    }

    override fun setLinkUri(linkUri: Uri?) {
        ContentInfoCalls.setLinkUri(delegate as ContentInfo.Builder, linkUri)
    }

    override fun setFlags(flags: Int) {
        ContentInfoCalls.setFlags(delegate as ContentInfo.Builder, flags)
    }

    /**
     * Surrounding whitespace is trimmed, and a missing id and a blank id both give null.
     */
    fun getSessionId(routeId: String): String? {
        val value = (delegate as SharedPreferences).getString("session:$routeId", null)?.trim()
        return value?.takeIf { it.isNotEmpty() }
    }

    fun isBlocked(routeId: String): Boolean {
        val preferences = delegate as SharedPreferences
        return preferences.getBoolean("auth_blocked:$routeId", false) ||
            preferences.getBoolean("terminal:$routeId", false)
    }

    /**
     * A blank route id writes nothing.
     */
    fun blockRoute(routeId: String) {
        if (routeId.isBlank()) return
        (delegate as SharedPreferences)
            .edit()
            .putBoolean("auth_blocked:$routeId", true)
            .commit()
    }

    /**
     * After endSession removes end_pending, the ended flag keeps this true.
     */
    fun isEnding(routeId: String): Boolean {
        val preferences = delegate as SharedPreferences
        return preferences.getBoolean("end_pending:$routeId", false) ||
            preferences.getBoolean("ended:$routeId", false)
    }

    fun getLastLocation(routeId: String): TrackingLocationSample? {
        val preferences = delegate as SharedPreferences
        val capturedAt = preferences.getLong("last_captured:$routeId", 0L)
        val latitude = preferences.getString("last_lat:$routeId", null)?.toDoubleOrNull()
        val longitude = preferences.getString("last_lng:$routeId", null)?.toDoubleOrNull()
        val accuracy = preferences.getString("last_accuracy:$routeId", null)?.toDoubleOrNull()
        // A non-positive timestamp, or a latitude, longitude or accuracy that is absent or
        // unparseable, gives no sample, while speed and bearing may be null.
        if (capturedAt <= 0L || latitude == null || longitude == null || accuracy == null) return null
        return TrackingLocationSample(
            latitude = latitude,
            longitude = longitude,
            accuracyM = accuracy,
            speedMps = preferences.getString("last_speed:$routeId", null)?.toDoubleOrNull(),
            bearingDeg = preferences.getString("last_bearing:$routeId", null)?.toDoubleOrNull(),
            capturedAtMs = capturedAt,
            false
        )
    }

    /**
     * Writes all fields in one commit. A null speed or bearing removes the stored key, so an older
     * value is not read back with the new sample.
     */
    fun saveLastLocation(routeId: String, location: TrackingLocationSample) {
        (delegate as SharedPreferences)
            .edit()
            .putLong("last_captured:$routeId", location.capturedAtMs)
            .putString("last_lat:$routeId", location.latitude.toString())
            .putString("last_lng:$routeId", location.longitude.toString())
            .putString("last_accuracy:$routeId", location.accuracyM.toString())
            .putString("last_speed:$routeId", location.speedMps?.toString())
            .putString("last_bearing:$routeId", location.bearingDeg?.toString())
            .commit()
    }

    /** Stores the route's session id, which getSessionId reads back. */
    fun saveSessionId(routeId: String, sessionId: String) {
        (delegate as SharedPreferences).edit().putString("session:$routeId", sessionId).commit()
    }

    /** The route's END is queued: isEnding turns true. */
    fun markEnding(routeId: String) {
        (delegate as SharedPreferences).edit().putBoolean("end_pending:$routeId", true).commit()
    }

    /** The server takes no more of the route's events: isBlocked stays true until endSession. */
    fun markTerminal(routeId: String) {
        (delegate as SharedPreferences).edit().putBoolean("terminal:$routeId", true).commit()
    }

    /** The route's next telemetry sequence number (1 first), stored before it is returned. */
    fun nextSequence(routeId: String): Long {
        val preferences = delegate as SharedPreferences
        // With no stored counter the read gives 0, so the first call returns 1, and after
        // endSession removes the counter, numbering starts again at 1.
        val sequence = preferences.getLong("sequence:$routeId", 0L) + 1
        preferences.edit().putLong("sequence:$routeId", sequence).commit()
        return sequence
    }

    /**
     * Sets ended and removes the route's other keys in one commit. Afterwards isEnding stays true,
     * and isBlocked, getSessionId and getLastLocation report nothing.
     */
    fun endSession(routeId: String) {
        (delegate as SharedPreferences)
            .edit()
            .putBoolean("ended:$routeId", true)
            .remove("end_pending:$routeId")
            .remove("auth_blocked:$routeId")
            .remove("terminal:$routeId")
            .remove("session:$routeId")
            .remove("sequence:$routeId")
            .remove("last_captured:$routeId")
            .remove("last_lat:$routeId")
            .remove("last_lng:$routeId")
            .remove("last_accuracy:$routeId")
            .remove("last_speed:$routeId")
            .remove("last_bearing:$routeId")
            .commit()
    }

    /**
     * Results are matched to launches in order: the oldest pending launch is taken, and its
     * request code and fragment identifier route the result. With no pending launch, or no
     * fragment found for it, the result is dropped.
     */
    override fun onActivityResult(actual: Any?) {
        val listener = actual as ActivityResult
        val manager = delegate as FragmentCoordinator
        val pending = manager.pendingLaunches.pollFirst()
        if (pending != null) {
            val fragment = pending.who
            manager.store.findByWho(fragment)?.onActivityResult(pending.requestCode, listener.resultCode, listener.data)
        }
    }

    companion object {
        @JvmField
        var instance: TrackingStore? = null

        /**
         * Synchronized so that concurrent first calls create one instance, which is kind 0 over
         * SignInStorage and built from the application context.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): TrackingStore {
            return instance ?: TrackingStore(context.applicationContext, 0).also {
                instance = it
            }
        }
    }

    /**
     * Kind 7 starts its flow at UnInitialized, which updateState replaces with any new state.
     */
    constructor() : this(7, MutableStateFlow<State>(UnInitialized))

    /**
     * Role code fixed at construction; toString is the only method that reads it.
     */
    @JvmField
    val kind: Int

    /**
     * Role object whose runtime type must match the cast in whichever method is called.
     */
    @JvmField
    val delegate: Any?

    /** The future-completer role's future, which delegate holds. */
    val future: Any? get() = delegate

    /**
     * Parcel data is read back in write order, so the callback binder wrapping the completion
     * source must be written before the request, and transaction code 1 is sent with them.
     */
    override fun accept(actual: Any?, compositionContext: Any?) {
        val context = actual as SignInServiceClient
        val factory = compositionContext as TaskCompletionSource
        val callback = ServiceCallback(factory, 1)
        val service: BaseServiceProxy = context.i() as SignInServiceProxy
        val request = delegate as SignInRequest
        val data = service.obtainData()
        ParcelHelper.marker
        data.writeStrongBinder(callback)
        ParcelHelper.writeParcelable(data, request)
        service.transact(1, data)
    }

    /**
     * Only the first completion wins: the compare-and-set succeeds only while the future holds
     * null, and FutureBase.complete runs only then, so a later or repeated call does nothing.
     */
    fun completeExceptionally(exception: Exception) {
        val listener = delegate as PendingFuture
        val failure = FutureFailure(exception)
        if (FutureBase.atomicHelper.compareAndSetValue(listener, null, failure)) {
            FutureBase.complete(listener)
        }
    }

    fun currentState(): State = (delegate as MutableStateFlow<State>).value

    // Keeps the newer data version; a final state is never replaced.
    fun updateState(newState: State) {
        // Only the no-argument constructor stores a MutableStateFlow here.
        val source = delegate as MutableStateFlow<State>
        // update may rerun this lambda under contention, so it must stay free of side effects.
        // With Data at version 3, a new state with version 3 keeps the current one and version 4
        // replaces it.
        source.update { current ->
            when (current) {
                is ReadException, UnInitialized -> newState
                is Data -> if (newState.version > current.version) newState else current
                is Final -> current
            }
        }
    }

    /**
     * Holds this object's monitor and the storage lock together. Because apply queues the disk
     * write, the clear may reach disk after the lock is released, though in-memory reads see it at
     * once.
     */
    @Synchronized
    fun clearAll() {
        val helper = delegate as SignInStorage
        val lock = helper.lock
        lock.lock()
        try {
            helper.preferences.edit().clear().apply()
        } finally {
            lock.unlock()
        }
    }

    /**
     * The key is built from the class's qualified name, so repeated requests for one class get the
     * model kept in the store.
     */
    fun getViewModel(modelClass: Class<out ViewModel>): ViewModel {
        val kClass = modelClass.kotlin
        val name = kClass.qualifiedName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        return (delegate as ViewModelProviderImpl).getViewModel(kClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:$name")
    }

    /**
     * Kind 4 shows its string delegate in angle brackets, so a delegate of abc prints <abc>, and
     * other kinds use the default form.
     */
    override fun toString(): String = when (kind) {
        4 -> "<${delegate as String}>"
        else -> super.toString()
    }
}
