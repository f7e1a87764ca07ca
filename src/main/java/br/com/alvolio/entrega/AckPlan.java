/*
 * Immutable plan pairing a set of acknowledged ids with a flag for stopping after acknowledgement.
 * Equality and hashing use both fields, and LinkedHashSet equality ignores order, so two plans
 * with the same ids in any order and the same flag compare equal.
 */
package br.com.alvolio.entrega;

import java.util.LinkedHashSet;

public final class AckPlan {
    public final LinkedHashSet acknowledgedIds;
    public final boolean stopAfterAcknowledgement;

    public AckPlan(LinkedHashSet ids, boolean stopAfterAcks) {
        this.acknowledgedIds = ids;
        this.stopAfterAcknowledgement = stopAfterAcks;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof AckPlan) || !this.acknowledgedIds.equals(((AckPlan)obj).acknowledgedIds) || this.stopAfterAcknowledgement != ((AckPlan)obj).stopAfterAcknowledgement) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int idsHash = this.acknowledgedIds.hashCode();
        int stopHash = Boolean.hashCode(this.stopAfterAcknowledgement);
        // Example: an id set hashing to 5 with the flag true gives 5*31 + 1231 = 1386.
        return idsHash * 31 + stopHash;
    }

    @Override
    public final String toString() {
        return "TrackingAckPlan(acknowledgedIds=" + this.acknowledgedIds + ", stopAfterAcknowledgement=" + this.stopAfterAcknowledgement + ')';
    }
}
