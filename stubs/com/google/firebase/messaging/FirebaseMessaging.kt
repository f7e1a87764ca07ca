// Stand-in for Firebase's FirebaseMessaging: blockingGetToken() answers the token a test or the start put in [token], else null.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    /** The FCM token of this install; null until the host sets one. */
    @Volatile @JvmField var token: String? = null

    fun blockingGetToken(): String? = token

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
