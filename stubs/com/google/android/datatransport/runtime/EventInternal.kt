// Stand-in for datatransport EventInternal and EncodedPayload; plain value holders.
package com.google.android.datatransport.runtime

class EventInternal(
    @JvmField val transportName: String,
    @JvmField val code: Int?,
    @JvmField val encodedPayload: EncodedPayload,
    @JvmField val eventMillis: Long,
    @JvmField val uptimeMillis: Long,
    @JvmField val autoMetadata: Map<String, String>,
)

/**
 * Compared by identity here, while EncodedPayload compares encoding and bytes.
 */
class EncodedPayload(@JvmField val encoding: String, @JvmField val bytes: ByteArray)
