// Stand-in for datatransport EventInternal (g0.h) and EncodedPayload (g0.k_2); plain value holders.
package g0

class h(
    @JvmField val transportName: String,
    @JvmField val code: Int?,
    @JvmField val encodedPayload: k_2,
    @JvmField val eventMillis: Long,
    @JvmField val uptimeMillis: Long,
    @JvmField val autoMetadata: Map<String, String>,
)

class k_2(@JvmField val encoding: String, @JvmField val bytes: ByteArray)
