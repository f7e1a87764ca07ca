// Stand-in for kotlin's per-thread Random holder; a java.lang.ThreadLocal giving each thread its own java.util.Random.
package app.threadlocal

class RandomThreadLocal(@JvmField val kind: Int) : ThreadLocal<java.util.Random>() {
    override fun initialValue(): java.util.Random = java.util.Random()
}
