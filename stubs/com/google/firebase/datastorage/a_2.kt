// Stand-in for the heartbeat clean-up edit (datastorage.a_2); a java.util.function.Consumer storing the last-used date on a SharedPreferences.Editor.
package com.google.firebase.datastorage

import android.content.SharedPreferences
import java.util.function.Consumer

class a_2(@JvmField val storage: h1.k_2, @JvmField val date: String) : Consumer<SharedPreferences.Editor> {
    override fun accept(editor: SharedPreferences.Editor) {
        editor.putString("last-used-date", date)
    }
}
