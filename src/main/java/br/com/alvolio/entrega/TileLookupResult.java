/*
 * Two constants with no fields, SEM_TILE_NO_ARQUIVO and NAO_DEU_AGORA; getEntries returns one
 * shared Kotlin EnumEntries list built from values().
 */
package br.com.alvolio.entrega;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TileLookupResult {
    SEM_TILE_NO_ARQUIVO,
    NAO_DEU_AGORA;

    private static final EnumEntries<TileLookupResult> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TileLookupResult> getEntries() {
        return $ENTRIES;
    }
}
