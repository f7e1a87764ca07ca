package br.com.alvolio.entrega;

import support.Closer;

/**
 * Seven fixed reasons. getEntries returns the list built once from values().
 */
public enum BlockReason {
    NO_APP,
    ENTREGA_DO_LOGIN,
    SESSAO,
    RAIZ,
    DINHEIRO,
    FORA,
    RECUSADO;

    private static final z1.a_2 entries = Closer.entriesOf(values());

    public static final z1.a_2 getEntries() {
        return entries;
    }
}
