package br.com.alvolio.entrega;

import support.Closer;

/**
 * Three fixed outcomes. getEntries returns the list built once from values().
 */
public enum RetryAction {
    RETRY_WITHOUT_POINT,
    RETRY,
    QUARANTINE_AND_CONTINUE;

    private static final z1.a_2 entries = Closer.entriesOf(values());

    public static final z1.a_2 getEntries() {
        return entries;
    }
}
