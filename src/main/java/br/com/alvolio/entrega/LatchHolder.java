/*
 * Mutable holder for a CountDownLatch; volatile makes a replaced latch visible across threads.
 */
package br.com.alvolio.entrega;

import java.util.concurrent.CountDownLatch;

public final class LatchHolder {
    public volatile CountDownLatch latch;
}
