// Stand-in for AndroidX ActivityResultRegistry; request codes map to keys whose CallbackAndContract receives the result.
package androidx.activity.result;

import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityResultRegistry {
    public final Map<Integer, String> rcToKey = new HashMap<>();
    /** Keys launched and awaiting a result. */
    public final ArrayList<String> launchedKeys = new ArrayList<>();
    public final Map<String, CallbackAndContract> keyToCallback = new HashMap<>();
    /** Parsed results kept for callbacks registered later. */
    public final Map<String, Object> parsedPendingResults = new HashMap<>();
    /** Raw pending results. */
    public final Bundle pendingResults = new Bundle();

    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        // AndroidX parses the code and data with the key's contract, or stores them raw in
        // pendingResults; this stub passes an unparsed ActivityResult down the parsed path
        // instead.
        return dispatchResult(requestCode, new ActivityResult(resultCode, data));
    }

    /** False when the code has no key. */
    public boolean dispatchResult(int requestCode, Object result) {
        String key = rcToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        CallbackAndContract record = keyToCallback.get(key);
        if (record == null || record.callback == null) {
            pendingResults.remove(key);
            parsedPendingResults.put(key, result);
        } else if (launchedKeys.remove(key)) {
            record.callback.onActivityResult(result);
        }
        return true;
    }

    public static class CallbackAndContract {
        public final ActivityResultCallback<Object> callback;

        public CallbackAndContract(ActivityResultCallback<Object> callback) { this.callback = callback; }
    }
}
