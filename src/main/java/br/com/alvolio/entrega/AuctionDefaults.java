package br.com.alvolio.entrega;

import kotlin.collections.CollectionsKt;

/**
 * Holds only defaultCode, always 0. Loading the class also calls CollectionsKt.listOf once.
 */
public abstract class AuctionDefaults {

    public static final int defaultCode;

    static {
        defaultCode = 0;
        CollectionsKt.listOf("leiloes");
    }

}
