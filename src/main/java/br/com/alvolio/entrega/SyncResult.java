package br.com.alvolio.entrega;

import support.Closer;

/**
 * Each constant carries a fixed string key, read through getChave. getEntries returns the list
 * built once from values().
 */
public enum SyncResult {
    OK("ok"),
    JA_HOJE("jaHoje"),
    SEM_NOVIDADE("semNovidade"),
    JA_BAIXANDO("jaBaixando"),
    PAUSADO("pausado"),
    TETO_DIA("tetoDia"),
    SEM_REDE("semRede"),
    FALHA_REDE("falhaRede"),
    FALHA_SELO("falhaSelo"),
    FALHA_DISCO("falhaDisco");

    private static final z1.a_2 entries = Closer.entriesOf(values());
    private final String chave;

    SyncResult(String str) {
        this.chave = str;
    }

    public static final z1.a_2 getEntries() {
        return entries;
    }

    public final String getChave() {
        return this.chave;
    }

}
