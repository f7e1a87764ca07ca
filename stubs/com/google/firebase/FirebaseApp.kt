// Stand-in for FirebaseApp with its name and options (api key, application id); plain holder.
package com.google.firebase

class FirebaseApp(@JvmField val name: String, @JvmField val options: FirebaseOptions) {
    /** A stand-in app is never deleted. */
    fun checkNotDeleted() {
    }
}

class FirebaseOptions(@JvmField val apiKey: String, @JvmField val applicationId: String)
