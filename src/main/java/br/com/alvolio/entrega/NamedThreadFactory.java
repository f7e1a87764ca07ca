/*
 * Thread factory whose kind, fixed at construction, picks how new threads are made. Kind 2
 * delegates to NativeAppBridge.newWorkerThread. Kinds 0, 1 and 3, and any other value, each create
 * a daemon thread with a name fixed per kind.
 */
package br.com.alvolio.entrega;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0:
                Thread thread = new Thread(runnable, "app-erp-site");
                // Daemon threads do not keep the JVM running once every non-daemon thread has
                // ended.
                thread.setDaemon(true);
                return thread;
            case 1:
                thread = new Thread(runnable, "app-mapa");
                thread.setDaemon(true);
                return thread;
            case 2:
                return NativeAppBridge.newWorkerThread(runnable);
            case 3:
                thread = new Thread(runnable, "app-mapa-ponte");
                thread.setDaemon(true);
                return thread;
            default:
                thread = new Thread(runnable, "app-radares");
                thread.setDaemon(true);
                return thread;
        }
    }
}
