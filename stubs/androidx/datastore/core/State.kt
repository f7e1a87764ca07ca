// Stand-in for DataStore's State (with its version) and its cases Data, Final, ReadException, UnInitialized.
package androidx.datastore.core

sealed class State(@JvmField val version: Int)

/**
 * This Data lacks the value hashCode that DataStore's Data keeps to detect mutation.
 */
class Data(@JvmField val value: Any?, version: Int) : State(version)

class Final(@JvmField val finalException: Throwable) : State(Int.MAX_VALUE)

class ReadException(@JvmField val readException: Throwable, version: Int) : State(version)

object UnInitialized : State(-1)
