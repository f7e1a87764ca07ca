/*
 * Checked exception for a failed API call that keeps an integer status, a code string and a JSON
 * body besides its message, all fixed at construction.
 */
package br.com.alvolio.entrega;

import org.json.JSONObject;

public final class ApiException extends Exception {
    private final int status;
    private final String code;
    private final JSONObject corpo;

    /**
     * The message comes second and the code third, which differs from the field order.
     */
    public ApiException(int status, String mensagem, String codigo, JSONObject payload) {
        super(mensagem);
        this.status = status;
        this.code = codigo;
        this.corpo = payload;
    }

    public final String getCode() {
        return this.code;
    }

    public final JSONObject getCorpo() {
        return this.corpo;
    }

    public final int getStatus() {
        return this.status;
    }
}
