/*
 * Immutable pair of pending and retry flags. Two results are equal when both flags match, and the
 * hash is the retry hash plus the pending hash times 31.
 */
package br.com.alvolio.entrega;

public final class TrackingFlushResult {
    public final boolean pending;
    public final boolean retry;

    public TrackingFlushResult(boolean maisPendente, boolean precisaTentar) {
        this.pending = maisPendente;
        this.retry = precisaTentar;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof TrackingFlushResult) || this.pending != ((TrackingFlushResult)obj).pending || this.retry != ((TrackingFlushResult)obj).retry) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int pendingHash = Boolean.hashCode(this.pending);
        // Example: pending false and retry true give 1231 + 1237*31 = 39578.
        return Boolean.hashCode(this.retry) + pendingHash * 31;
    }

    @Override
    public final String toString() {
        return "TrackingFlushResult(pending=" + this.pending + ", retry=" + this.retry + ')';
    }
}
