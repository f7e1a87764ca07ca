// Stand-in for AndroidX ActivityResultCallback under a second name (results.ResultListener); it is a d.b_2 whose j() hands on to onResult.
package results

interface ResultListener : d.b_2 {
    fun onResult(result: Any?)

    override fun j(o: Any?) = onResult(o)
}
