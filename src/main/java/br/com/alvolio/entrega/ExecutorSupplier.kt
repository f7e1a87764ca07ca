/*
 * Supplies values from a fixed kind: kinds 0 and 1 return Unit, and any other kind builds a
 * single-thread executor.
 */
package br.com.alvolio.entrega

import java.util.concurrent.Executors

class ExecutorSupplier private constructor(private val kind: Int) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> Unit
            1 -> Unit
            else -> Executors.newSingleThreadExecutor(NamedThreadFactory(3))
        }
    }

    companion object {
        val UNIT_ZERO: () -> Any = ExecutorSupplier(0)
        val UNIT_ONE: () -> Any = ExecutorSupplier(1)
        val EXECUTOR_FACTORY: () -> Any = ExecutorSupplier(2)
    }
}
