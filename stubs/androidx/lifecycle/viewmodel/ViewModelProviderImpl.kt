// Stand-in for AndroidX ViewModelProviderImpl; keeps models in the ViewModelStore, creating missing ones with the Factory.
package androidx.lifecycle.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlin.reflect.KClass

class ViewModelProviderImpl(private val store: ViewModelStore, private val factory: ViewModelProvider.Factory, private val extras: CreationExtras) {
    @Synchronized
    fun getViewModel(modelClass: KClass<out ViewModel>, key: String): ViewModel {
        val existing = store.models[key]
        if (existing != null && modelClass.isInstance(existing)) return existing
        // extras never reaches the factory, and a replaced model is not cleared as it is in
        // AndroidX.
        return factory.create(modelClass.java).also { store.models[key] = it }
    }
}
