// Stand-in for AndroidX ActivityResultCallback; AppCompatActivity calls it from onActivityResult/onRequestPermissionsResult.
package androidx.activity.result

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}
