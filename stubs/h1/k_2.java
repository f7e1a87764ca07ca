// Stand-in for Firebase HeartBeatInfoStorage (h1.k_2); hands on to SharedPreferences, dates formatted in UTC.
package h1;

import android.content.SharedPreferences;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

public class k_2 {
    /** GLOBAL heartbeat key. */
    public static final String b = "fire-global";

    public final Store a_3;

    public k_2(SharedPreferences preferences) {
        a_3 = new Store(preferences);
    }

    /** The data store: a(edit) applies one edit and commits it. */
    public static final class Store {
        final SharedPreferences preferences;

        Store(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public void a(Consumer<SharedPreferences.Editor> edit) {
            SharedPreferences.Editor editor = preferences.edit();
            edit.accept(editor);
            editor.commit();
        }
    }

    /** shouldSendSdkHeartBeat: true (and millis stored) unless key was already sent on that UTC day. */
    public synchronized boolean e(String key, long millis) {
        SharedPreferences preferences = a_3.preferences;
        if (preferences.contains(key) && b(preferences.getLong(key, -1L)).equals(b(millis))) {
            return false;
        }
        a_3.a(editor -> editor.putLong(key, millis));
        return true;
    }

    /** The UTC date of millis, as yyyy-MM-dd. */
    public static String b(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
