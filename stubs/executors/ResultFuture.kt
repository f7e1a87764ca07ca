// Stand-in for AbstractResolvableFuture under a second name (executors.ResultFuture); it is completion.PendingFuture.
package executors

typealias ResultFuture = completion.PendingFuture
