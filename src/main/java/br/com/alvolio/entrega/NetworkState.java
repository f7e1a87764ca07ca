/*
 * Immutable pair of network flags, validated and unmetered, compared and hashed by both fields.
 */
package br.com.alvolio.entrega;

public final class NetworkState {
    public final boolean validated;
    public final boolean unmetered;

    /**
     * valida sets validated, and semCobranca sets unmetered.
     */
    public NetworkState(boolean valida, boolean semCobranca) {
        this.validated = valida;
        this.unmetered = semCobranca;
    }

        @Override
    public final boolean equals(Object obj) {
        boolean result;
        if (this != obj) {
            // A NetworkState with both flags matching breaks out of the labelled block to return
            // true. A different type, null or any differing flag returns false.
            matched: {
                if (obj instanceof NetworkState) {
                    NetworkState other = (NetworkState) obj;
                    if (this.validated == other.validated
                            && this.unmetered == other.unmetered) {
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

    @Override
    public final int hashCode() {
        // Example: validated true and unmetered true give 1231 + 1231*31 = 39392.
        return Boolean.hashCode(this.unmetered)
                + Boolean.hashCode(this.validated) * 31;
    }

    @Override
    public final String toString() {
        return "OperationalNetworkState(validated=" + this.validated + ", unmetered=" + this.unmetered + ")";
    }
}
