// Stand-in for AndroidX ActivityResultRegistry (androidx.activity.i_2); request codes map to keys whose callbacks.CallbackRecord receives the result.
package androidx.activity;

import android.content.Intent;
import android.os.Bundle;
import callbacks.CallbackRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class i_2 {
    /** Request code to key. */
    public final Map<Integer, String> a = new HashMap<>();
    /** Keys launched and awaiting a result. */
    public final ArrayList<String> d = new ArrayList<>();
    /** Key to callback record. */
    public final Map<String, CallbackRecord> e = new HashMap<>();
    /** Parsed results kept for callbacks registered later. */
    public final Map<String, Object> f = new HashMap<>();
    /** Raw pending results. */
    public final Bundle g = new Bundle();

    /** dispatchResult(requestCode, resultCode, data). */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return dispatch(requestCode, new d.a_2(resultCode, data));
    }

    /** dispatchResult(requestCode, result): false when the code has no key. */
    public boolean dispatch(int requestCode, Object result) {
        String key = a.get(requestCode);
        if (key == null) {
            return false;
        }
        CallbackRecord record = e.get(key);
        if (record == null || record.callback == null) {
            g.remove(key);
            f.put(key, result);
        } else if (d.remove(key)) {
            record.callback.onResult(result);
        }
        return true;
    }
}
