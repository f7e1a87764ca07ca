/*
 * Four-valued enum, START, PERIODIC, ARRIVAL and END, that getEntries returns in declaration
 * order.
 */
package br.com.alvolio.entrega;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum StopEventType {
    START,
    PERIODIC,
    ARRIVAL,
    END;

    private static final EnumEntries<StopEventType> entries = EnumEntriesKt.enumEntries(values());

    public static final EnumEntries<StopEventType> getEntries() {
        return entries;
    }
}
