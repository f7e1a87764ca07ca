// Stand-in for kotlinx LockFreeLinkedListNode and its Removed marker; next/removed links through AtomicReferenceFieldUpdater.
package app.coroutines.internal

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

open class LockFreeLinkedListNode {
    @Volatile @JvmField var next: Any? = this
    @Volatile @JvmField var prev: Any? = this
    @Volatile @JvmField var removedRef: RemovedMarker? = null

    /** Called on the successor of a node just marked removed: links the predecessor past it. */
    fun finishRemoval() {
        while (true) {
            val removed = prev as LockFreeLinkedListNode
            if (removed.next !is RemovedMarker) return
            val before = removed.prev as LockFreeLinkedListNode
            nextUpdater.compareAndSet(before, removed, this)
            prev = before
        }
    }

    companion object {
        @JvmField
        val nextUpdater: AtomicReferenceFieldUpdater<LockFreeLinkedListNode, Any> =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, Any::class.java, "next")

        @JvmField
        val removedUpdater: AtomicReferenceFieldUpdater<LockFreeLinkedListNode, RemovedMarker> =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, RemovedMarker::class.java, "removedRef")
    }
}

class RemovedMarker(@JvmField val ref: LockFreeLinkedListNode)
