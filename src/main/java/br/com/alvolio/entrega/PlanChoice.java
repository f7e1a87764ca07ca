/*
 * Two-valued enum, CANCELAR and PLANOS, that getEntries lists in declaration order.
 */
package br.com.alvolio.entrega;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlanChoice {
    CANCELAR,
    PLANOS;

    private static final EnumEntries<PlanChoice> entries = EnumEntriesKt.enumEntries(values());

    public static final EnumEntries<PlanChoice> getEntries() {
        return entries;
    }
}
