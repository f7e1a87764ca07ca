// Stand-in for GMS SignInOptions; only its DEFAULT instance is read.
package com.google.android.gms.signin

class SignInOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT = SignInOptions()
    }
}
