// Stand-in for GMS sign-in Storage; hands on to the "com.google.android.gms.signin" SharedPreferences under a ReentrantLock.
package app.tracking

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class SignInStorage private constructor(context: Context) {
    @JvmField val lock: Lock = ReentrantLock()
    @JvmField val preferences: SharedPreferences =
        context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE)

    fun getString(key: String): String? {
        lock.lock()
        try {
            return preferences.getString(key, null)
        } finally {
            lock.unlock()
        }
    }

    /** The stored default account's JSON, or null when there is none. */
    fun loadDefaultAccount(): String? {
        val id = getString("defaultGoogleSignInAccount")
        // This gives the raw stored JSON, while GMS parses it into a GoogleSignInAccount and gives
        // null when parsing fails.
        return if (id.isNullOrEmpty()) null else getString(prefixedKey("googleSignInAccount", id))
    }

    companion object {
        private var instance: SignInStorage? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): SignInStorage =
            instance ?: SignInStorage(context.applicationContext).also { instance = it }

        @JvmStatic
        fun prefixedKey(prefix: String, suffix: String?): String = "$prefix:$suffix"
    }
}
