// Stand-in for GMS RemoteCall/AsyncCall; accept(client, completion source) starts the remote call.
package remote

interface RemoteCall {
    fun accept(client: Any?, completion: Any?)
}

interface AsyncCall {
    fun accept(client: Any?, completion: Any?)
}
