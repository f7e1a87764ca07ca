/*
 * Unchecked IllegalStateException subtype carrying only a message, so callers can catch it by
 * type.
 */
package br.com.alvolio.entrega;

public final class SessionStateException extends IllegalStateException {
    public SessionStateException(String message) {
        super(message);
    }
}
