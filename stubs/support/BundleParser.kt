// Stand-in for AndroidX ActivityResultContract.SynchronousResult (obfuscated support.BundleParser); a holder of one value.
package support

class BundleParser(@JvmField val value: Any?)
