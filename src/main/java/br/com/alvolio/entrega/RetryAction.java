/*
 * Three-valued enum, RETRY_WITHOUT_POINT, RETRY and QUARANTINE_AND_CONTINUE, that getEntries
 * exposes in declaration order.
 */
package br.com.alvolio.entrega;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RetryAction {
    RETRY_WITHOUT_POINT,
    RETRY,
    QUARANTINE_AND_CONTINUE;

    private static final EnumEntries<RetryAction> entries = EnumEntriesKt.enumEntries(values());

    public static final EnumEntries<RetryAction> getEntries() {
        return entries;
    }
}
