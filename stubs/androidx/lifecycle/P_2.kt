// Stand-in for AndroidX ViewModel (P_2), ViewModelProvider.Factory (Q_2) and ViewModelStore (S_2); a map of models by key.
package androidx.lifecycle

abstract class P_2

fun interface Q_2 {
    fun create(modelClass: Class<out P_2>): P_2
}

open class S_2 {
    @JvmField val models = LinkedHashMap<String, P_2>()
}
