package br.com.alvolio.entrega;

import support.Closer;

/**
 * Two fixed choices. getEntries returns the list built once from values().
 */
public enum PlanChoice {
    CANCELAR,
    PLANOS;

    private static final z1.a_2 entries = Closer.entriesOf(values());

    public static final z1.a_2 getEntries() {
        return entries;
    }
}
