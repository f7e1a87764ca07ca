/*
 * Unchecked exception carrying a message and an int status code, readable through getStatusCode;
 * catching IllegalStateException also catches it.
 */
package br.com.alvolio.entrega;

public final class HttpStatusException extends IllegalStateException {

    private final int statusCode;

    public HttpStatusException(String mensagem, int statusCode) {
        super(mensagem);
        this.statusCode = statusCode;
    }

    public final int getStatusCode() {
        return statusCode;
    }
}
