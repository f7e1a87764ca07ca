// Stand-in for GMS TaskCompletionSource under a second name (tasks.TaskSource); it is completion.CompletionCallback.
package tasks

typealias TaskSource = completion.CompletionCallback
