// Stand-in for AndroidX ViewModel, ViewModelProvider.Factory and ViewModelStore; a map of models by key.
package androidx.lifecycle

abstract class ViewModel

class ViewModelProvider {
    fun interface Factory {
        fun create(modelClass: Class<out ViewModel>): ViewModel
    }
}

open class ViewModelStore {
    @JvmField val models = LinkedHashMap<String, ViewModel>()
}
