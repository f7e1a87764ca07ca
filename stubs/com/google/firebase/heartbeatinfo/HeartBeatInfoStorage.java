// Stand-in for Firebase HeartBeatInfoStorage; hands on to SharedPreferences, dates formatted in UTC.
package com.google.firebase.heartbeatinfo;

import android.content.SharedPreferences;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

public class HeartBeatInfoStorage {
    /** The GLOBAL heartbeat key. */
    public static final String GLOBAL = "fire-global";

    public final Store firebaseDataStore;

    public HeartBeatInfoStorage(SharedPreferences preferences) {
        firebaseDataStore = new Store(preferences);
    }

    /** The data store: editSync(edit) applies one edit and commits it. */
    public static final class Store {
        final SharedPreferences preferences;

        Store(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public void editSync(Consumer<SharedPreferences.Editor> edit) {
            SharedPreferences.Editor editor = preferences.edit();
            edit.accept(editor);
            editor.commit();
        }
    }

    /** True (and millis stored) unless key was already sent on that UTC day. */
    public synchronized boolean shouldSendSdkHeartBeat(String key, long millis) {
        SharedPreferences preferences = firebaseDataStore.preferences;
        if (preferences.contains(key) && getFormattedDate(preferences.getLong(key, -1L)).equals(getFormattedDate(millis))) {
            return false;
        }
        firebaseDataStore.editSync(editor -> editor.putLong(key, millis));
        return true;
    }

    /** The UTC date of millis, as yyyy-MM-dd. */
    public static String getFormattedDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
