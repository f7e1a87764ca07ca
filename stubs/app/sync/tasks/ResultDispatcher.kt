// Stand-in for ComponentActivity's ActivityResultRegistry wrapper that posts synchronous results; hands on to ActivityResultRegistry.dispatchResult.
package app.sync.tasks

class ResultDispatcher(@JvmField val registry: androidx.activity.result.ActivityResultRegistry)
