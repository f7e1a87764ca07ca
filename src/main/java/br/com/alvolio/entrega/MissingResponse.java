/*
 * Immutable value holding a status code, a phrase and a cache-control string. Equality compares
 * all three, while hashing and text output go through HashMixer.
 */
package br.com.alvolio.entrega;

import helpers.HashMixer;

public final class MissingResponse {
    public final int status;
    public final String phrase;
    public final String cacheControl;

    /**
     * The phrase comes first, then the status, then cacheControl.
     */
    public MissingResponse(String phrase, int status, String cacheControl) {
        this.status = status;
        this.phrase = phrase;
        this.cacheControl = cacheControl;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof MissingResponse)) {
                return false;
            } else if (!(this.status != ((MissingResponse)obj).status
                    || !(this.phrase.equals(((MissingResponse)obj).phrase))
                    || !(this.cacheControl.equals(((MissingResponse)obj).cacheControl)))) {
                // Reached only when the negated disjunction is false, which means status, phrase
                // and cacheControl all match.
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public final int hashCode() {
        // The status hash times 31 is combined with the phrase by HashMixer.mix, and the
        // cacheControl hash is added last.
        return this.cacheControl.hashCode() + HashMixer.mix(Integer.hashCode(this.status) * 31, 31, this.phrase);
    }

    public final String toString() {
        return HashMixer.concat(new StringBuilder("RespostaDeFalta(status=").append(this.status).append(", frase=").append(this.phrase)
                .append(", cacheControl="), this.cacheControl, ")");
    }

}
