/*
 * Reasons returned by OriginWhitelist.classify. WebLoadRunnable opens a path outside the WebView
 * when the result is FORA.
 */
package br.com.alvolio.entrega;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BlockReason {
    NO_APP,
    ENTREGA_DO_LOGIN,
    SESSAO,
    RAIZ,
    DINHEIRO,
    FORA,
    RECUSADO;

    private static final EnumEntries<BlockReason> entries = EnumEntriesKt.enumEntries(values());

    public static final EnumEntries<BlockReason> getEntries() {
        return entries;
    }
}
