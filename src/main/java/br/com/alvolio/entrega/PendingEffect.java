/*
 * Immutable record of a string key, a preview flag and a requestedAt long. It is compared field by
 * field and hashed through the usual multiply-by-31 chain in field order.
 */
package br.com.alvolio.entrega;

public final class PendingEffect {
    public final String key;
    public final boolean preview;
    public final long requestedAt;

    public PendingEffect(String chave, boolean preview, long solicitadoEm) {
        this.key = chave;
        this.preview = preview;
        this.requestedAt = solicitadoEm;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            // A different type, null, or any mismatch in key, preview or requestedAt returns
            // false.
            if (!(obj instanceof PendingEffect) || !this.key.equals(((PendingEffect)obj).key) || this.preview != ((PendingEffect)obj).preview || this.requestedAt != ((PendingEffect)obj).requestedAt) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int keyHash = this.key.hashCode();
        int previewHash = Boolean.hashCode(this.preview);
        // Example: a key hash of 10, preview false and requestedAt 5 give (10*31 + 1237)*31 + 5 =
        // 47962.
        return Long.hashCode(this.requestedAt) + (keyHash * 31 + previewHash) * 31;
    }

    @Override
    public final String toString() {
        return "EfeitoPendente(key="
                + this.key
                + ", preview="
                + this.preview
                + ", solicitadoEm="
                + this.requestedAt
                + ')';
    }
}
