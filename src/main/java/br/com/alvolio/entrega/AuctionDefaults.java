package br.com.alvolio.entrega;

import collect.PathSegments;

/**
 * Holds only defaultCode, always 0. Loading the class also calls PathSegments.of once.
 */
public abstract class AuctionDefaults {

    public static final int defaultCode;

    static {
        defaultCode = 0;
        PathSegments.of("leiloes");
    }

}
