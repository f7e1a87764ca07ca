/*
 * Wraps a byte array as an EntregaHelper subtype, keeping the caller's array without copying it.
 */
package br.com.alvolio.entrega;

public final class RawBytesPayload extends EntregaHelper {
    public final byte[] bytes;

    public RawBytesPayload(byte[] bytes) {
        super();
        this.bytes = bytes;
    }
}
