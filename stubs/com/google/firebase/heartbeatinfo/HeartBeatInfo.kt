// Stand-in for Firebase heartbeat types: HeartBeatInfo, its DefaultHeartBeatController and the HeartBeat codes; the storage is HeartBeatInfoStorage.
package com.google.firebase.heartbeatinfo

import com.google.firebase.inject.Provider

interface HeartBeatInfo {
    /**
     * Lacks the SDK (1) and COMBINED (3) codes of HeartBeat.
     */
    enum class HeartBeat(private val code: Int) {
        NONE(0),
        GLOBAL(2);

        fun getCode(): Int = code
    }
}

class DefaultHeartBeatController(@JvmField val storageProvider: Provider) : HeartBeatInfo
