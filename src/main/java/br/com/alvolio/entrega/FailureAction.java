/*
 * Three-valued enum, TERMINAL, RETRY and QUARANTINE, that getEntries exposes in declaration order.
 */
package br.com.alvolio.entrega;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FailureAction {
    TERMINAL,
    RETRY,
    QUARANTINE;

    private static final EnumEntries<FailureAction> entries = EnumEntriesKt.enumEntries(values());

    public static final EnumEntries<FailureAction> getEntries() {
        return entries;
    }
}
