/*
 * Immutable pair of booleans, pending and retry, compared and hashed by both fields.
 */
package br.com.alvolio.entrega;

public final class FlushResult {
    public final boolean pending;
    public final boolean retry;

    public FlushResult(boolean pendente, boolean precisaTentar) {
        this.pending = pendente;
        this.retry = precisaTentar;
    }

    public final boolean equals(Object obj) {
        boolean result;
        if (this != obj) {
            // The labelled block is an early exit. A FlushResult with both flags matching breaks
            // out to the shared true return, and anything else, including null, returns false.
            matched:
            {
                if (obj instanceof FlushResult) {
                    FlushResult other = (FlushResult)obj;
                    if (this.pending == other.pending
                            && this.retry == other.retry) {
                        break matched;
                    }
                }

                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    public final int hashCode() {
        // Example: pending true and retry false give 1231*31 + 1237 = 39398.
        return Boolean.hashCode(this.retry) + Boolean.hashCode(this.pending) * 31;
    }

    public final String toString() {
        return "OperationalFlushResult(pending=" + this.pending + ", retry=" + this.retry + ")";
    }
}
