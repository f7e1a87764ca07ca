// Stand-in for AndroidX CreationExtras and its Empty case.
package androidx.lifecycle.viewmodel

abstract class CreationExtras {
    object Empty : CreationExtras()
}
