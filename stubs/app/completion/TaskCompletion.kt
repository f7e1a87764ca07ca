// Stand-in for GMS TaskCompletionSource under a second name; it is completion.CompletionCallback (complete = trySetResult).
package app.completion

typealias TaskCompletion = completion.CompletionCallback
