// Stand-in for ComponentActivity's ActivityResultRegistry wrapper that posts synchronous results; hands on to androidx.activity.i_2.dispatch.
package app.sync.tasks

class ResultDispatcher(@JvmField val registry: androidx.activity.i_2)
