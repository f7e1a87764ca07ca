// Stand-in for Firebase's UserAgentPublisher (r1.b_2); a() gives the user-agent string.
package r1

fun interface b_2 {
    fun a(): String
}
