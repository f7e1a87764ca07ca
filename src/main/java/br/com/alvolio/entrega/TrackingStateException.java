package br.com.alvolio.entrega;

/**
 * Unchecked IllegalStateException subtype carrying only a message, so callers can catch it by
 * type.
 */
public final class TrackingStateException extends IllegalStateException {
    public TrackingStateException(String message) {
        super(message);
    }
}
