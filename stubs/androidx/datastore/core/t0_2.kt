// Stand-in for DataStore's State (t0_2, version a) and its cases Data (c_2), Final (h0_2), ReadException (j0_2), UnInitialized (v0_2).
package androidx.datastore.core

sealed class t0_2(@JvmField val a: Int)

class c_2(@JvmField val value: Any?, version: Int) : t0_2(version)

class h0_2(@JvmField val finalException: Throwable) : t0_2(Int.MAX_VALUE)

class j0_2(@JvmField val readException: Throwable, version: Int) : t0_2(version)

object v0_2 : t0_2(-1)
