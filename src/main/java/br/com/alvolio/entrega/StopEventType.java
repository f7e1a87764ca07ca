package br.com.alvolio.entrega;

import support.Closer;

/**
 * Four fixed event kinds. getEntries returns the list built once from values().
 */
public enum StopEventType {
    START,
    PERIODIC,
    ARRIVAL,
    END;

    private static final z1.a_2 entries = Closer.entriesOf(values());

    public static final z1.a_2 getEntries() {
        return entries;
    }
}
