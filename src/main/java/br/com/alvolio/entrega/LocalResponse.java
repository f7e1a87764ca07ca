/*
 * Immutable response value made of a status code and body text, compared and hashed by both.
 */
package br.com.alvolio.entrega;

public final class LocalResponse {
    public final int status;
    public final String body;

    /**
     * The body comes first and the status second, the reverse of the field order.
     */
    public LocalResponse(String body, int status) {
        this.status = status;
        this.body = body;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocalResponse)) {
            return false;
        }
        LocalResponse other = (LocalResponse) obj;
        if (this.status != other.status) {
            return false;
        }
        return this.body.equals(other.body);
    }

    public final int hashCode() {
        // Example: body "a" (hash 97) with status 200 gives 97 + 200*31 = 6297.
        return this.body.hashCode() + Integer.hashCode(this.status) * 31;
    }

    public final String toString() {
        return "OperationalLocalResponse(status=" + this.status + ", body=" + this.body + ")";
    }
}
