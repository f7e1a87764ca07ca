package br.com.alvolio.entrega;

import support.Closer;

/**
 * Three fixed outcomes. getEntries returns the list built once from values().
 */
public enum FailureAction {
    TERMINAL,
    RETRY,
    QUARANTINE;

    private static final z1.a_2 entries = Closer.entriesOf(values());

    public static final z1.a_2 getEntries() {
        return entries;
    }
}
