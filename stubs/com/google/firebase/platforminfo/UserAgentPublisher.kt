// Stand-in for Firebase's UserAgentPublisher; getUserAgent() gives the user-agent string.
package com.google.firebase.platforminfo

fun interface UserAgentPublisher {
    fun getUserAgent(): String
}
