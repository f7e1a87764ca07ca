/*
 * Enum of sync outcomes in which each constant carries a fixed camel-case string key, returned by
 * getChave.
 */
package br.com.alvolio.entrega;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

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

    private static final EnumEntries<SyncResult> entries = EnumEntriesKt.enumEntries(values());
    /**
     * Set once per constant by the constructor. The keys listed are all distinct, so a key
     * identifies exactly one constant.
     */
    private final String chave;

    SyncResult(String chave) {
        this.chave = chave;
    }

    public static final EnumEntries<SyncResult> getEntries() {
        return entries;
    }

    public final String getChave() {
        return this.chave;
    }

}
