/*
 * A handler node that sits in a job's state, either as the whole state or as an entry in the
 * lock-free list the state holds. unlinkFromParent removes it from whichever of these it is in.
 * job is lateinit, so it must be assigned before unlinkFromParent, getParent or toString is
 * called. Subclasses decide how cancellation is handled and whether notification is needed.
 */
package app.coroutines

import app.coroutines.internal.LockFreeLinkedListNode
import app.coroutines.internal.RemovedMarker

abstract class JobNode : LockFreeLinkedListNode(), UnlinkableHandle, UpdateInfo {
    final override val isActive: Boolean
        get() = true

    open fun getParent(): Job = job

    final override fun nodeList(): NodeList? = null

    lateinit var job: BaseJob

    /**
     * Reads the job state in a loop. When the state is a list holder, this node is marked removed
     * in the list. When the state is this very node, it is swapped for the empty active state.
     * When the state is another single node, or has no list, nothing changes.
     */
    final override fun unlinkFromParent() {
        val currentJob = job
        while (true) {
            val stateUpdater = BaseJob.stateUpdater
            val state = stateUpdater.get(currentJob)
            if (state !is JobNode) {
                // The job keeps its nodes in a list: mark this node as removed there
                if (state is UpdateInfo && state.nodeList() != null) {
                    while (true) {
                        val nextUpdater = LockFreeLinkedListNode.nextUpdater
                        val next = nextUpdater.get(this)
                        // A next link that is already a removed marker, or that points back to
                        // this node, means there is nothing to remove, so the method returns
                        // without change.
                        if (next is RemovedMarker) {
                            return
                        }
                        if (next === this) {
                            return
                        }
                        val nextNode = next as LockFreeLinkedListNode
                        val removedUpdater = LockFreeLinkedListNode.removedUpdater
                        // The marker is stored on the next node and reused, so concurrent removers
                        // install the same marker object.
                        var marker = removedUpdater.get(nextNode) as RemovedMarker?
                        if (marker == null) {
                            marker = RemovedMarker(nextNode)
                            removedUpdater.set(nextNode, marker)
                        }
                        // The compare-and-set is retried only while next is unchanged. If another
                        // thread relinks it, the inner loop re-reads next and decides again.
                        do {
                            if (nextUpdater.compareAndSet(this, next, marker)) {
                                nextNode.finishRemoval()
                                return
                            }
                        } while (nextUpdater.get(this) === next)
                    }
                }
                return
            }
            // Another node is the job's single state, so this node is not linked there and nothing
            // is done.
            if (state !== this) {
                break
            }
            // This node is the job's only state: replace it with the empty state
            val empty = CoroutineSupport.emptyActive
            // If the state changes before the swap succeeds, the outer loop re-reads it and may
            // then take the list path.
            do {
                if (stateUpdater.compareAndSet(currentJob, state, empty)) {
                    return
                }
            } while (stateUpdater.get(currentJob) === state)
        }
    }

    abstract fun onCancelled(cause: Throwable?)
    abstract fun needsNotify(): Boolean

    final override fun toString(): String =
        "${javaClass.simpleName}@${CoroutineSupport.hexAddress(this)}[job@${CoroutineSupport.hexAddress(job)}]"
}
