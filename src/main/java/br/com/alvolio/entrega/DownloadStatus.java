/*
 * Lists eight download outcomes, each with a fixed camelCase key such as semRede for SEM_REDE,
 * read through getChave; getEntries returns one Kotlin EnumEntries list built once from values().
 */
package br.com.alvolio.entrega;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DownloadStatus {
    OK("ok"),
    SEM_COORDENADA("semCoordenada"),
    JA_BAIXANDO("jaBaixando"),
    SEM_REDE("semRede"),
    PRECISA_WIFI("precisaWifi"),
    FALHA_REDE("falhaRede"),
    FALHA_DISCO("falhaDisco"),
    GRANDE_DEMAIS("grandeDemais");

    private static final EnumEntries<DownloadStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String chave;

    DownloadStatus(String chave) {
        this.chave = chave;
    }

    public static EnumEntries<DownloadStatus> getEntries() {
        return $ENTRIES;
    }

    public final String getChave() {
        return this.chave;
    }
}
