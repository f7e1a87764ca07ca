package app.sync.tasks

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import java.io.Serializable

/**
 * Runnable that hands activity results back to the owning registry.
 *
 * Kind 0: ResultDispatcher.registry.dispatchResult(code, result)
 * Kind 1: deferred-result callback path of the registry.
 * Any other kind: reports a failed IntentSender launch to the registry.
 */
class ResultCallbackRunnable(
    val owner: Any,
    val code: Int,
    val payload: Any,
    val kind: Int
) : Runnable {

    /** Kind 0: ResultDispatcher.registry.dispatchResult(code, resultObject) */
    private fun dispatchPlainResult() {
        // Kind 0 requires the owner to be a ResultDispatcher and the payload to be Serializable;
        // any other types fail here with ClassCastException.
        val dispatcher = owner as ResultDispatcher
        dispatcher.registry.dispatchResult(code, payload as Serializable)
    }

    /**
     * Kind 1: deferred-result callback.
     *   - Look up the request code in the registry's code-to-key map; bail if missing.
     *   - Look up the callback record by key. If the record or its callback is
     *     missing: drop the key from the pending results and store the result
     *     under the key so a later callback can pick it up.
     *   - Otherwise invoke the callback, but only if the key is still in the
     *     launched-keys set (removing it from there).
     */
    private fun dispatchActivityResultRegistryCallback() {
        val registry = owner as ActivityResultRegistry
        val result = (payload as ActivityResultContract.SynchronousResult<*>).value as Serializable
        // A request code with no mapped key is dropped without delivering anything.
        val key = registry.rcToKey[code] as String? ?: return
        val record = registry.keyToCallback[key] as ActivityResultRegistry.CallbackAndContract?
        if (record == null || record.callback == null) {
            // No callback yet registered for this key — stash the result
            // for later when the callback appears.
            registry.pendingResults.remove(key)
            // The result is kept under its key, so a callback registered later can still receive
            // it.
            registry.parsedPendingResults[key] = result
            return
        }
        val launcher = record.callback
        // The callback fires only when this removal succeeds, so repeated dispatches for the same
        // key deliver at most once.
        if (registry.launchedKeys.remove(key)) {
            launcher.onActivityResult(result)
        }
    }

    /**
     * Other kinds: wrap the exception inside an Intent under the
     * `androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION` key
     * with action `androidx.activity.result.contract.action.INTENT_SENDER_REQUEST`,
     * then deliver it with RESULT_CANCELED.
     */
    private fun dispatchIntentSenderException() {
        val registry = owner as ActivityResultRegistry
        val exception = payload as IntentSender.SendIntentException
        val intent = Intent()
            .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
            .putExtra(
                "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                exception
            )
        // The failure reaches the result path as RESULT_CANCELED with the exception carried in the
        // intent.
        registry.dispatchResult(code, Activity.RESULT_CANCELED, intent)
    }

    override fun run() {
        // Any kind other than 0 or 1 takes the IntentSender-failure path, so its payload must be a
        // SendIntentException.
        when (kind) {
            0 -> dispatchPlainResult()
            1 -> dispatchActivityResultRegistryCallback()
            else -> dispatchIntentSenderException()
        }
    }
}
