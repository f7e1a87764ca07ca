// Stand-in for AndroidX ActivityResult under a second name (results.ResultPayload); it is d.a_2.
package results

typealias ResultPayload = d.a_2
