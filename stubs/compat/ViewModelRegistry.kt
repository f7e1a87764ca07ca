// Stand-in for AndroidX ViewModelProviderImpl; keeps models in the androidx.lifecycle.S_2 store, creating missing ones with the Q_2 factory.
package compat

import androidx.lifecycle.P_2
import androidx.lifecycle.Q_2
import androidx.lifecycle.S_2
import extras.EmptyExtras
import kotlin.reflect.KClass

class ViewModelRegistry(private val store: S_2, private val factory: Q_2, private val extras: EmptyExtras) {
    @Synchronized
    fun obtain(modelClass: KClass<out P_2>, key: String): P_2 {
        val existing = store.models[key]
        if (existing != null && modelClass.isInstance(existing)) return existing
        return factory.create(modelClass.java).also { store.models[key] = it }
    }
}
