// Stand-in for AndroidX ActivityResultCallback (obfuscated d.b_2); g.i_2 calls j(result) from onActivityResult/onRequestPermissionsResult.
package d

fun interface b_2 {
    fun j(o: Any?)
}
